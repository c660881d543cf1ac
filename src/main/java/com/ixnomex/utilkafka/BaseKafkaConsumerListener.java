/*
 * Contract for a callback that gets each consumed Kafka record, one at a time.
 */
package com.ixnomex.utilkafka;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public interface BaseKafkaConsumerListener<K, V> {

    public void receiveMessage(ConsumerRecord<K, V> consumerRecord);
}
