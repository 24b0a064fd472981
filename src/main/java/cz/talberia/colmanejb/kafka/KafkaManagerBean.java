/*
 * Stores and loads Kafka consumer offset records, one per topic and partition. A lookup builds an
 * id from the topic and partition and finds the stored record by it. When none exists, it builds a
 * new, unsaved record with base fields, id, topic and partition filled in, so the getter never
 * returns null. Callers persist changes through saveOffsetEntity.
 */
package cz.talberia.colmanejb.kafka;

import cz.talberia.colman.model.kafka.KafkaConsumerOffset;
import cz.talberia.colmanapi.kafka.KafkaManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;

import javax.ejb.Stateless;

/**
 * Implementation of {@link KafkaManager} interface.
 */
@Stateless
public class KafkaManagerBean extends AbstractManager implements KafkaManager {

    public void saveOffsetEntity(KafkaConsumerOffset kafkaConsumerOffset, MethodExecutionContext ctx) {
        save(kafkaConsumerOffset, ctx);
    }

    public KafkaConsumerOffset getOffsetEntity(String topic, Integer partition) {
        KafkaConsumerOffset result = find(KafkaConsumerOffset.class, generateId(topic, partition));
        if (result == null) {
            result = createKafkaConsumerOffset(topic, partition);
        }
        return result;
    }

    private KafkaConsumerOffset createKafkaConsumerOffset(String topic, Integer partition) {
        KafkaConsumerOffset result = new KafkaConsumerOffset();
        EntityUtil.setBaseFields(result);
        result.setId(generateId(topic, partition));
        result.setTopic(topic);
        result.setPartition(partition);
        return result;
    }

    private String generateId(String topic, Integer partition) {
        // Example: topic "orders" with partition 3 gives "orders-3"; a null partition is formatted
        // as "orders-null".
        return String.format("%s-%s", topic, partition);
    }
}
