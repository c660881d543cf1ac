package com.ixnomex.utilkafka;

/**
 * Each send overload maps onto a Kafka ProducerRecord constructor; where no partition is given,
 * the Kafka partitioner picks one, by key hash when a key is set.
 */
public interface BaseKafkaProducerListener extends BaseKafkaListener{


    /**
     * 发送自定义的文本构造的Kafka内容
     * @param value 发送文本（会自动转味string-string消息键值对）
     * @param topic 主题
     */
    public void send(String topic, String value);

    /**
     * 发送自定义的键值构造的Kafka内容
     * @param topic 主题
     * @param key 键
     * @param value 值
     */
    public void send(String topic, String key, String value);

    /**
     *发送自定义的键值构造的Kafka内容
     * @param topic 主题
     * @param partition 分区
     * @param key 键
     * @param value 值
     */
    public void send(String topic, int partition , String key, String value);

    /**
     * 发送自定义的键值构造的Kafka内容
     * @param topic 主题
     * @param partition 分区
     * @param timestamp 时间戳
     * @param key 键
     * @param value 值
     */
    public void send(String topic, int partition, long timestamp, String key, String value);
}
