/*
 * Runs a pool of Kafka poll loops that hand every received record to one shared listener. The
 * builder and constructor only store settings. startKafka reads the properties file, may override
 * group.id, and submits corePoolSize loops, each with its own KafkaConsumer subscribed to the same
 * topics. All loops of one start watch one AtomicBoolean, which stopKafka clears so they close
 * their consumers and end. The loops read the listener from a shared field, set either through
 * startKafka or through setConsumerListener.
 */
package com.ixnomex.utilkafka;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaConsumerUtil implements BaseKafkaListener{

    /**
     * Replaced on each start, and stopKafka clears only the current one, so the loops of a start
     * are stopped by a stopKafka call made before the next start.
     */
    private AtomicBoolean kafkaConsumerSwitch = new AtomicBoolean(true); //Kafka消费队列标识

    private String consumerConfig;  //consumer配置
    private String groupId;     //组id，非空时覆盖配置文件中的group.id
    private String nameFormat;  //线程命名模板
    /**
     * The builder never sets this; it comes only from startKafka(listener) or setConsumerListener.
     */
    private BaseKafkaConsumerListener<String, String> consumerListener; //消费任务
    /**
     * Also the number of poll loops, and so of KafkaConsumer instances, that one start creates.
     */
    private int corePoolSize;   //线程池基本线程数量
    private int maxNumPoolSize; //线程池最大线程数量
    private int maxQueueSize;    //阻塞队列最大数量
    private List<String> topics; //监听主题

    /**
     * Defaults give one consumer thread, named from "VC-Kafka-Consumer-%d", with room for 4
     * threads and 1024 queued tasks.
     */
    public static class Builder {
        private String consumerConfig;
        private List<String> topics = new ArrayList<>();
        private String nameFormat = "VC-Kafka-Consumer-%d";
        private int corePoolSize = 1;
        private int maxNumPoolSize = 4;
        private int maxQueueSize = 1024;
        private String groupId = null;
        private boolean isStart = true;

        public Builder setConsumerConfig(String consumerConfig){
            this.consumerConfig = consumerConfig;
            return this;
        }

        public Builder setTopics(List<String> topics){
            this.topics = topics;
            return this;
        }

        public Builder setNameFormat(String nameFormat){
            this.nameFormat = nameFormat;
            return this;
        }

        public Builder setCorePoolSize(int corePoolSize){
            this.corePoolSize = corePoolSize;
            return this;
        }

        public Builder setMaxNumPoolSize(int maxNumPoolSize){
            this.maxNumPoolSize = maxNumPoolSize;
            return this;
        }

        public Builder setMaxQueueSize(int maxQueueSize){
            this.maxQueueSize = maxQueueSize;
            return this;
        }

        public Builder setGroupId(String groupId){
            this.groupId = groupId;
            return this;
        }

        /**
         * Builds without starting; startKafka must still be called.
         */
        public KafkaConsumerUtil build(){
            return new KafkaConsumerUtil(consumerConfig, groupId, topics, nameFormat, corePoolSize, maxNumPoolSize, maxQueueSize);
        }
    }

    /**
     * Opens nothing; the config path is first read in startKafka.
     */
    public KafkaConsumerUtil(String consumerConfig,
                             String groupId,
                             List<String> topics,
                             String nameFormat,
                             int corePoolSize,
                             int maxNumPoolSize,
                             int maxQueueSize) {
        this.consumerConfig = consumerConfig;
        this.groupId = groupId;
        this.topics = topics;
        this.nameFormat = nameFormat;
        this.corePoolSize = corePoolSize;
        this.maxNumPoolSize = maxNumPoolSize;
        this.maxQueueSize = maxQueueSize;
    }

    /**
     * 启动消费listen
     */
    public void startKafka(BaseKafkaConsumerListener<String, String> consumerListener) throws IOException {
        // The listener is stored before the loops start, so it is in place for their first batch.
        this.consumerListener = consumerListener;
        this.startKafka();
    }

    /**
     * 启动消费listen
     */
    @Override
    public void startKafka() throws IOException {
        final Properties props = new Properties();
        // A null or missing path fails here, before any thread or consumer is created.
        try (FileInputStream in = new FileInputStream(this.consumerConfig)) {
            props.load(in);
        }
        // For example, groupId "g1" replaces any group.id from the file for every consumer of this
        // start.
        if(this.groupId != null){
            props.put("group.id",this.groupId);
        }
        System.out.println(props);
        // Each start gets its own switch, so that loops of an earlier start still end after its stop.
        this.kafkaConsumerSwitch = new AtomicBoolean(true);
        final AtomicBoolean consumerSwitch = this.kafkaConsumerSwitch;

        ThreadFactory nameFactory = new ThreadFactoryBuilder().setNameFormat(this.nameFormat).build();
        // The executor rejects corePoolSize above maxNumPoolSize and a queue size below 1. Each
        // task below starts its own core thread, so the queue and the extra threads stay unused.
        ExecutorService threadPool = new ThreadPoolExecutor(this.corePoolSize,
                this.maxNumPoolSize,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(this.maxQueueSize),
                nameFactory,
                new ThreadPoolExecutor.AbortPolicy());

        // With corePoolSize 3 there are three consumers in one group, on threads named ...-0, -1
        // and -2, and Kafka splits the topic partitions among them.
        for (int i = 0; i < this.corePoolSize; ++i) {
            threadPool.execute(() -> {
                // With no topics the task ends without creating a consumer.
                if(this.topics.isEmpty()){
                    return;
                }
                KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props);
                consumer.subscribe(this.topics);
                // Checks the switch captured for this start, not the field a later start may
                // replace.
                while (consumerSwitch.get()) {
                    // Waits at most 100 ms, so a cleared switch is seen within about one poll plus
                    // the listener's time for the batch.
                    ConsumerRecords<String, String> records = consumer.poll(100);
                    // While no listener is set, the polled records go to no one and polling goes
                    // on.
                    if(this.consumerListener == null){
                        continue;
                    }
                    for (ConsumerRecord<String, String> record : records) {
                        //该处为数据接收处理逻辑
                        try {
                            // With several threads the one listener is called concurrently and
                            // must allow that; it also runs on the poll thread, so slow handling
                            // delays the next poll.
                            this.consumerListener.receiveMessage(record);
                        } catch (RuntimeException e) {
                            // A throwing listener must not end the loop and leave the consumer open.
                            e.printStackTrace();
                        }
                    }
                }
                // A KafkaConsumer may only be used by its own thread, so the loop closes it.
                consumer.close();
            });
        }
        // Lets the submitted loops run on. The pool is not kept, so only the switch can end them.
        threadPool.shutdown();
    }

    /**
     * 停止消费监听
     */
    @Override
    public void stopKafka() {
        // Each poll loop sees the cleared switch within one poll, closes its consumer and ends.
        this.kafkaConsumerSwitch.set(false);
    }

    /**
     * 设置消费任务
     * @param consumerListener
     */
    public void setConsumerListener(BaseKafkaConsumerListener<String, String> consumerListener) {
        // Each loop reads this field again after every poll.
        this.consumerListener = consumerListener;
    }


}
