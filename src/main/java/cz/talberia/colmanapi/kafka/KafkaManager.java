/*
 * Declares local storage of Kafka consumer offsets: saving a KafkaConsumerOffset within an
 * execution context and reading one back by topic and partition.
 */
package cz.talberia.colmanapi.kafka;

import cz.talberia.colman.model.kafka.KafkaConsumerOffset;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code KafkaManagerBean}.
 */
@Local
public interface KafkaManager {

    void saveOffsetEntity(KafkaConsumerOffset kafkaConsumerOffset, MethodExecutionContext ctx);

    KafkaConsumerOffset getOffsetEntity(String topic, Integer partition);
}
