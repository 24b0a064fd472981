/*
 * Maps one stored consumer position per topic partition, with plain getters and setters and no
 * logic.
 */
package cz.talberia.colman.model.kafka;

import javax.persistence.*;

/** The last consumed offset of a Kafka topic partition; the id is "topic-partition". */
@Entity
@Table(name = "CMS_KAFKA_CONSUMER_OFFSET")
public class KafkaConsumerOffset extends hu.appello.webdp.model.common.AuditedEntity<String> {

    private static final long serialVersionUID = 1L;

    /**
     * There is no generated value, so the id must be set before persisting. Nothing here builds it
     * from topic and partition or checks that they agree.
     */
    @Id
    @Column(name = "ID", length = 4000)
    private String id;

    @Column(name = "TOPIC", length = 4000)
    private String topic;

    @Column(name = "PARTITION_NO")
    private Integer partition;

    /**
     * A Long, so it may be null as well as hold a number.
     */
    @Column(name = "CONSUMER_OFFSET")
    private Long consumerOffset;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Integer getPartition() {
        return partition;
    }

    public void setPartition(Integer partition) {
        this.partition = partition;
    }

    public Long getConsumerOffset() {
        return consumerOffset;
    }

    public void setConsumerOffset(Long consumerOffset) {
        this.consumerOffset = consumerOffset;
    }
}
