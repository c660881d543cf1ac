/*
 * Contract to start and stop a Kafka client, shared by the consumer and producer helpers.
 */
package com.ixnomex.utilkafka;

import java.io.IOException;

public interface BaseKafkaListener {
    public void startKafka() throws IOException;

    public void stopKafka();
}
