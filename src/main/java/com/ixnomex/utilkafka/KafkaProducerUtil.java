package com.ixnomex.utilkafka;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Wraps one KafkaProducer built from a properties file; each send returns before the record is
 * acknowledged by the broker.
 */
public class KafkaProducerUtil implements BaseKafkaProducerListener{

    private String producerConfig;
    private Producer<String, String> producer;

    /**
     * 创建Kafka生产者
     * @param producerConfig
     * @return
     */
    public static KafkaProducerUtil createKafkaProducer(String producerConfig) throws IOException {
        // Starts the producer at once.
        return createKafkaProducer(producerConfig, true);
    }

    /**
     * 创建Kafka生产者
     * @param producerConfig
     * @return
     */
    public static KafkaProducerUtil createKafkaProducer(String producerConfig, boolean isStart) throws IOException {
        // With isStart false, startKafka must run before any send, since the producer is only
        // created there.
        KafkaProducerUtil producer = new KafkaProducerUtil(producerConfig);
        if(isStart){
            producer.startKafka();
        }
        return producer;
    }

    private KafkaProducerUtil(String producerConfig){
        this.producerConfig = producerConfig;
    }

    /**
     * 启动producer
     */
    @Override
    public void startKafka() throws IOException {
        final Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(this.producerConfig)) {
            props.load(in);
        }
        // The file must set key.serializer and value.serializer, or KafkaProducer throws a
        // ConfigException.
        this.producer = new KafkaProducer<>(props);
    }

    /**
     * 停止producer
     */
    @Override
    public void stopKafka() {
        // Allows stop before start or with no producer created.
        if(this.producer != null){
            this.producer.close();
        }
    }

    /**
     * 发送自定义的文本构造的Kafka内容
     *
     * @param value 发送文本（会自动转味string-string消息键值对）
     * @param topic 主题
     */
    @Override
    public void send(String topic, String value) {
        // The record has a null key, so the partition is not tied to any key.
        this.producer.send(new ProducerRecord<>(topic, value));
    }

    /**
     * 发送自定义的键值构造的Kafka内容
     *
     * @param topic 主题
     * @param key   键
     * @param value 值
     */
    @Override
    public void send(String topic, String key, String value) {
        this.producer.send(new ProducerRecord<>(topic, key, value));
    }

    /**
     * 发送自定义的键值构造的Kafka内容
     *
     * @param topic     主题
     * @param partition 分区
     * @param key       键
     * @param value     值
     */
    @Override
    public void send(String topic, int partition, String key, String value) {
        this.producer.send(new ProducerRecord<>(topic, partition, key, value));
    }

    /**
     * 发送自定义的键值构造的Kafka内容
     *
     * @param topic     主题
     * @param partition 分区
     * @param timestamp 时间戳
     * @param key       键
     * @param value     值
     */
    @Override
    public void send(String topic, int partition, long timestamp, String key, String value) {
        // ProducerRecord throws IllegalArgumentException for a negative partition or timestamp;
        // the timestamp is in milliseconds since the epoch.
        this.producer.send(new ProducerRecord<>(topic, partition, timestamp, key, value));
    }

}
