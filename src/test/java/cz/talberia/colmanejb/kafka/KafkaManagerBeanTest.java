/*
 * Checks that KafkaManager keeps consumer offsets per topic and partition under the id formed by
 * the topic, a dash, and the partition number. For example, "t1-orders" with partition 3 gives
 * "t1-orders-3".
 */
package cz.talberia.colmanejb.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.kafka.KafkaConsumerOffset;
import cz.talberia.colmanapi.kafka.KafkaManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class KafkaManagerBeanTest {

    @Test
    public void offsetOfATopicPartitionIsKeptUnderTopicDashPartition() throws Exception {
        KafkaManager bean = ContainerTestSupport.lookup("KafkaManagerBean", KafkaManager.class);
        KafkaConsumerOffset fresh = bean.getOffsetEntity("t1-orders", 3);
        assertEquals("t1-orders-3", fresh.getId());
        // An unknown key yields a new entity with a null offset rather than no entity.
        assertNull(fresh.getConsumerOffset());

        fresh.setConsumerOffset(42L);
        bean.saveOffsetEntity(fresh, ContainerTestSupport.systemContext());

        assertEquals(Long.valueOf(42L), bean.getOffsetEntity("t1-orders", 3).getConsumerOffset());
        // Partition 4 of the same topic is a separate entry, so the offset 42 saved for partition
        // 3 does not appear there.
        assertNull(bean.getOffsetEntity("t1-orders", 4).getConsumerOffset());
    }
}
