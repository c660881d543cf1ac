/*
 * Sends every command-line word to one topic four times, once through each send form, then starts
 * a consumer on that topic. The consumer's listener prints each record and counts down a latch
 * sized for all the records sent. The program stops both clients and exits with status 1 if the
 * latch has not reached zero within 60 seconds.
 */
import com.ixnomex.utilkafka.KafkaConsumerUtil;
import com.ixnomex.utilkafka.KafkaProducerUtil;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends each word of the command line through the four send forms to the local broker, then
 * prints every record that a KafkaConsumerUtil receives back. See README.md for how to run it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String topic = "utilkafka-example";
        KafkaProducerUtil producer = KafkaProducerUtil.createKafkaProducer("config/producer.properties");
        for (String word : args) {
            producer.send(topic, word);
            producer.send(topic, "key-" + word, word);
            // Partition 1 is named explicitly, so the topic needs at least two partitions for this
            // send to succeed.
            producer.send(topic, 1, "key-" + word, word);
            producer.send(topic, 0, System.currentTimeMillis(), "key-" + word, word);
        }

        // Four records go out per word, so three words give a count of 12. With no arguments the
        // count starts at zero and the await returns true at once.
        CountDownLatch expected = new CountDownLatch(4 * args.length);
        KafkaConsumerUtil consumer = new KafkaConsumerUtil.Builder()
                .setConsumerConfig("config/consumer.properties")
                .setTopics(Collections.singletonList(topic))
                .build();
        consumer.startKafka(record -> {
            System.out.printf("%s partition=%d key=%s value=%s timestamp=%d%n", Thread.currentThread().getName(),
                    record.partition(), record.key(), record.value(), record.timestamp());
            expected.countDown();
        });
        boolean all = expected.await(60, TimeUnit.SECONDS);

        // Both clients are stopped before the failure check, so the error exit happens only after
        // shutdown.
        consumer.stopKafka();
        producer.stopKafka();
        if (!all) {
            System.err.println(expected.getCount() + " records did not arrive");
            System.exit(1);
        }
    }
}
