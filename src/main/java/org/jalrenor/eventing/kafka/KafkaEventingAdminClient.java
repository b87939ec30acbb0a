/*
 * Administers topics through one Kafka Admin client that is created with the instance and released
 * by close. The Kafka topic name joins namespace and name the same way KafkaEventingClient does,
 * so producers and admin calls refer to the same topics. Each call waits on the Admin future
 * through get. get rethrows Kafka errors unchecked, which lets deleteTopic and findTopic catch the
 * unknown-topic case and report it as false or null.
 */
package org.jalrenor.eventing.kafka;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.jalrenor.eventing.admin.TopicInfo;

/**
 * Topic administration on Kafka, through Kafka's Admin client; close it to release the client.
 */
public class KafkaEventingAdminClient implements AutoCloseable {

    /**
     * Connects to the servers from the same system property the producers read, checked once when
     * this instance is created.
     */
    private final Admin admin = Admin.create(KafkaEventingClient.connectionConfig());

    /**
     * Creates a topic; the broker's default number of partitions when it is null.
     */
    public TopicInfo createTopic(String namespace, String name, Integer partitions) {
        String topic = KafkaEventingClient.topicName(namespace, name);
        // The empty replication factor leaves it to the broker's default, just as a null partition
        // count does.
        CreateTopicsResult result = admin.createTopics(
                List.of(new NewTopic(topic, Optional.ofNullable(partitions), Optional.empty())));
        // Reports the partition count the broker actually used: with null requested and a broker
        // default of 1, the result is (namespace, name, 1).
        return new TopicInfo(namespace, name, get(result.numPartitions(topic)));
    }

    /**
     * Deletes a topic; false when there is none.
     */
    public boolean deleteTopic(String namespace, String name) {
        try {
            get(admin.deleteTopics(List.of(KafkaEventingClient.topicName(namespace, name))).all());
            return true;
        } catch (UnknownTopicOrPartitionException e) {
            return false;
        }
    }

    /**
     * Returns the topic, or null when there is none.
     */
    public TopicInfo findTopic(String namespace, String name) {
        try {
            // Describes a single name, so the map holds exactly one description; an unknown topic
            // fails the future and is caught below.
            TopicDescription description = get(admin.describeTopics(
                    List.of(KafkaEventingClient.topicName(namespace, name))).allTopicNames()).values().iterator().next();
            return new TopicInfo(namespace, name, description.partitions().size());
        } catch (UnknownTopicOrPartitionException e) {
            return null;
        }
    }

    /**
     * Lists the topics of a namespace (null: all topics) whose names match a regular expression (null: any).
     */
    public List<TopicInfo> findTopicsByWildcard(String namespace, String pattern) {
        // The dot in the prefix keeps namespaces apart: for namespace ns, topic ns.orders matches
        // as orders while nsx.orders does not match. With a null namespace every topic is kept
        // whole.
        String prefix = namespace == null ? "" : namespace + ".";
        // String.matches needs the whole remaining name to match, so the pattern ord matches
        // neither orders nor ns.orders.
        List<String> topics = get(admin.listTopics().names()).stream()
                .filter(t -> t.startsWith(prefix) && (pattern == null || t.substring(prefix.length()).matches(pattern)))
                .toList();
        return get(admin.describeTopics(topics).allTopicNames()).values().stream()
                .map(d -> new TopicInfo(namespace, d.name().substring(prefix.length()), d.partitions().size()))
                .toList();
    }

    @Override
    public void close() {
        admin.close();
    }

    private static <V> V get(KafkaFuture<V> future) {
        try {
            return future.get();
        } catch (ExecutionException e) {
            // An unknown topic arrives as a KafkaException subclass and is rethrown unchanged so
            // callers can catch that specific type; other causes are wrapped.
            throw e.getCause() instanceof KafkaException cause ? cause : new KafkaException(e.getCause());
        } catch (InterruptedException e) {
            // Turns the checked interruption into Kafka's unchecked InterruptException, so callers
            // don't have to declare it.
            throw new InterruptException(e);
        }
    }
}
