#!/usr/bin/env bash
# Starts a single-node KRaft Kafka broker on localhost:9092 in the background, from
# org.apache.kafka:kafka_2.13 on Maven Central (the pom's "broker" profile), with a fresh log
# directory under .broker/. Does nothing when a broker already answers there.
# Stop it with: kill $(cat .broker/pid)
set -eu
cd "$(dirname "$0")/.."
answers() { (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; }
if answers; then
    echo "A broker already answers on localhost:9092"
    exit 0
fi
rm -rf .broker
mkdir -p .broker
mvn -q -Pbroker dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=.broker/classpath
CP=$(cat .broker/classpath)
java -cp "$CP" kafka.tools.StorageTool format -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)" \
    -c broker/server.properties > .broker/format.log 2>&1
nohup java -cp "$CP" kafka.Kafka broker/server.properties > .broker/broker.log 2>&1 &
echo $! > .broker/pid
for i in $(seq 1 60); do
    if answers; then
        echo "Kafka broker started on localhost:9092 (pid $(cat .broker/pid))"
        exit 0
    fi
    if ! kill -0 "$(cat .broker/pid)" 2>/dev/null; then
        break
    fi
    sleep 1
done
echo "Kafka broker did not start; see .broker/broker.log" >&2
tail -n 30 .broker/broker.log >&2
exit 1
