/*
 * Integration tests that run KafkaProducerUtil and KafkaConsumerUtil against a live broker. Every
 * producer and consumer made through the producer and consumer helpers is recorded in started, and
 * the after-each hook stops them all. One shared listener records each delivered record in a
 * blocking queue and each calling thread's name in a list. The take helper drains that queue from
 * the test thread with a timeout per record. Topic and group names get a UUID suffix so tests do
 * not read each other's records or group state.
 */
package com.ixnomex.utilkafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the broker of broker/start.sh on localhost:9092; each test has its own topic and group.
 */
class KafkaUtilTest {

    private static final String PRODUCER_CONFIG = "config/producer.properties";
    private static final String CONSUMER_CONFIG = "config/consumer.properties";
    /**
     * This path is expected not to exist; the last test relies on opening it failing with an
     * IOException.
     */
    private static final String MISSING_CONFIG = "config/missing.properties";

    /**
     * Poll threads add records here and the test thread blocks on it in take, so a blocking queue
     * connects the two sides.
     */
    private final BlockingQueue<ConsumerRecord<String, String>> received = new LinkedBlockingQueue<>();
    /**
     * Consumer threads write to this list while the test thread reads it, so it uses a
     * copy-on-write list.
     */
    private final List<String> threadNames = new CopyOnWriteArrayList<>();
    /**
     * The record and thread name are stored before the throw, so a "fail" record still counts as
     * received.
     */
    private final BaseKafkaConsumerListener<String, String> listener = record -> {
        this.threadNames.add(Thread.currentThread().getName());
        this.received.add(record);
        if ("fail".equals(record.value())) {
            throw new IllegalStateException("listener failed on purpose");
        }
    };
    private final List<BaseKafkaListener> started = new ArrayList<>();

    @AfterEach
    void stopAll() {
        // Utilities created without the producer or consumer helpers, such as the idle consumer in
        // the last test, are not stopped here.
        for (BaseKafkaListener util : this.started) {
            util.stopKafka();
        }
    }

    @Test
    void producerSendFormsArrive() throws Exception {
        String topic = unique("send");
        KafkaProducerUtil producer = producer(KafkaProducerUtil.createKafkaProducer(PRODUCER_CONFIG));
        // The timestamp is one minute in the past, so it cannot equal the send time, and the
        // assertion shows the supplied value was kept.
        long timestamp = System.currentTimeMillis() - 60000;
        producer.send(topic, "v1");
        producer.send(topic, "k2", "v2");
        producer.send(topic, 1, "k3", "v3");
        producer.send(topic, 0, timestamp, "k4", "v4");
        // The consumer starts only after all four sends, so the new group must read the topic from
        // its beginning for these records to arrive.
        consumer(topic, unique("group"), "Send-Consumer-%d", 1).startKafka(this.listener);

        // Records are indexed by value because records on different partitions can arrive in any
        // order.
        Map<String, ConsumerRecord<String, String>> byValue = new HashMap<>();
        for (ConsumerRecord<String, String> record : take(4)) {
            byValue.put(record.value(), record);
        }
        assertNull(byValue.get("v1").key());
        assertEquals("k2", byValue.get("v2").key());
        assertEquals("k3", byValue.get("v3").key());
        assertEquals(1, byValue.get("v3").partition());
        assertEquals("k4", byValue.get("v4").key());
        assertEquals(0, byValue.get("v4").partition());
        assertEquals(timestamp, byValue.get("v4").timestamp());
    }

    @Test
    void deferredProducerSendsAfterStart() throws Exception {
        String topic = unique("deferred");
        // The producer is stopped and started again before its first send, and the record must
        // still arrive afterwards.
        KafkaProducerUtil producer = producer(KafkaProducerUtil.createKafkaProducer(PRODUCER_CONFIG, false));
        producer.stopKafka();
        producer.startKafka();
        producer.send(topic, "deferred");
        consumer(topic, unique("group"), "Deferred-Consumer-%d", 1).startKafka(this.listener);
        assertEquals("deferred", take(1).get(0).value());
    }

    @Test
    void builderGroupIdThreadNamesAndListenerFailure() throws Exception {
        String topic = unique("builder");
        String group = unique("group");
        consumer(topic, group, "Builder-Consumer-%d", 1).startKafka(this.listener);
        KafkaProducerUtil producer = producer(KafkaProducerUtil.createKafkaProducer(PRODUCER_CONFIG));
        producer.send(topic, "fail");
        // This drains the record that made the listener throw.
        take(1);
        // The listener threw on the first record; the same consumer still hands on the next one.
        producer.send(topic, "named");
        assertEquals("named", take(1).get(0).value());
        // The same name, with %d replaced by 0, appears for both records, so the one poll thread
        // kept delivering after the listener threw.
        assertEquals(Arrays.asList("Builder-Consumer-0", "Builder-Consumer-0"), this.threadNames);
        // A pool size of 1 gives exactly one member in the group on the broker.
        assertEquals(1, members(group));
    }

    @Test
    void listenerSetAfterStartReceives() throws Exception {
        String topic = unique("late");
        KafkaConsumerUtil consumer = consumer(topic, unique("group"), "Late-Consumer-%d", 1);
        consumer.startKafka();
        consumer.setConsumerListener(this.listener);
        producer(KafkaProducerUtil.createKafkaProducer(PRODUCER_CONFIG)).send(topic, "late");
        assertEquals("late", take(1).get(0).value());
    }

    @Test
    void twoConsumersInOneGroupShareTheTopic() throws Exception {
        String topic = unique("pair");
        consumer(topic, unique("group"), "Pair-Consumer-%d", 2).startKafka(this.listener);
        KafkaProducerUtil producer = producer(KafkaProducerUtil.createKafkaProducer(PRODUCER_CONFIG));
        for (int i = 0; i < 10; ++i) {
            // i % 2 alternates partitions 0 and 1, so each partition gets five records.
            producer.send(topic, i % 2, "k" + i, "v" + i);
        }
        HashSet<String> values = new HashSet<>();
        for (ConsumerRecord<String, String> record : take(10)) {
            values.add(record.value());
        }
        // The extra second lets any duplicate delivery land in the queue before it is checked for
        // emptiness.
        Thread.sleep(1000);
        assertTrue(this.received.isEmpty(), "a record arrived twice");
        assertEquals(10, values.size());
        // Both thread names appear only if the two consumers were each handed a partition.
        assertEquals(new HashSet<>(Arrays.asList("Pair-Consumer-0", "Pair-Consumer-1")), new HashSet<>(this.threadNames));
    }

    @Test
    void stopEndsPollThreadsAndStartPollsAgain() throws Exception {
        String topic = unique("restart");
        String group = unique("group");
        KafkaConsumerUtil consumer = consumer(topic, group, "Restart-Consumer-%d", 2);
        consumer.startKafka(this.listener);
        KafkaProducerUtil producer = producer(KafkaProducerUtil.createKafkaProducer(PRODUCER_CONFIG));
        producer.send(topic, "before");
        take(1);

        consumer.stopKafka();
        // After stop, the poll threads must end within ten seconds and leave the group empty on
        // the broker.
        awaitThreadsEnd("Restart-Consumer-");
        assertEquals(0, members(group));

        // No listener is passed here, so the record can only reach the queue if the listener given
        // to the first start is kept.
        consumer.startKafka();
        producer.send(topic, "after");
        assertEquals("after", take(1).get(0).value());
    }

    @Test
    void noTopicsStartsNoConsumerAndMissingConfigThrows() throws Exception {
        String group = unique("group");
        // No topics are set on this consumer. awaitThreadsEnd also passes when no thread ever
        // started, so the MBean query is what shows that no KafkaConsumer is left open.
        new KafkaConsumerUtil.Builder().setConsumerConfig(CONSUMER_CONFIG).setGroupId(group)
                .setNameFormat("Idle-Consumer-%d").build().startKafka(this.listener);
        awaitThreadsEnd("Idle-Consumer-");
        // A KafkaConsumer registers this MBean, with its group in the client id, until it is closed.
        ObjectName consumers = new ObjectName("kafka.consumer:type=app-info,id=consumer-" + group + "-*");
        assertTrue(ManagementFactory.getPlatformMBeanServer().queryNames(consumers, null).isEmpty());

        assertThrows(IOException.class, () -> KafkaProducerUtil.createKafkaProducer(MISSING_CONFIG));
        // For the consumer, build() succeeds with the missing path and the IOException comes from
        // startKafka.
        assertThrows(IOException.class,
                () -> new KafkaConsumerUtil.Builder().setConsumerConfig(MISSING_CONFIG).build().startKafka());
    }

    private static String unique(String name) {
        return name + "-" + UUID.randomUUID();
    }

    private KafkaProducerUtil producer(KafkaProducerUtil producer) {
        this.started.add(producer);
        return producer;
    }

    /**
     * The pool size sets how many poll threads run; the pair test expects names ending in 0 and 1
     * for a size of 2.
     */
    private KafkaConsumerUtil consumer(String topic, String group, String nameFormat, int corePoolSize) {
        KafkaConsumerUtil consumer = new KafkaConsumerUtil.Builder()
                .setConsumerConfig(CONSUMER_CONFIG)
                .setTopics(Collections.singletonList(topic))
                .setGroupId(group)
                .setNameFormat(nameFormat)
                .setCorePoolSize(corePoolSize)
                .build();
        this.started.add(consumer);
        return consumer;
    }

    private List<ConsumerRecord<String, String>> take(int count) throws InterruptedException {
        List<ConsumerRecord<String, String>> records = new ArrayList<>();
        while (records.size() < count) {
            // Each record gets its own 30-second wait, so take(10) can block for up to five
            // minutes before failing.
            ConsumerRecord<String, String> record = this.received.poll(30, TimeUnit.SECONDS);
            assertNotNull(record, "only " + records.size() + " of " + count + " records arrived");
            records.add(record);
        }
        return records;
    }

    private static void awaitThreadsEnd(String namePrefix) throws InterruptedException {
        // The thread list is rechecked every 100 ms, and the method fails once ten seconds pass
        // with a matching thread still alive.
        long deadline = System.currentTimeMillis() + 10000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith(namePrefix))) {
            assertTrue(System.currentTimeMillis() < deadline, namePrefix + " threads still run");
            Thread.sleep(100);
        }
    }

    private static int members(String group) throws Exception {
        Properties props = new Properties();
        // The producer config is read only to give the Admin client its connection settings.
        try (FileInputStream in = new FileInputStream(PRODUCER_CONFIG)) {
            props.load(in);
        }
        try (Admin admin = Admin.create(props)) {
            // get() blocks until the broker answers, and the count covers every current member of
            // the group.
            return admin.describeConsumerGroups(Collections.singletonList(group)).all().get().get(group).members().size();
        }
    }
}
