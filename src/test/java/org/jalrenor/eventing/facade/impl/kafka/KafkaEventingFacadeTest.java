/*
 * Tests KafkaEventingFacade against an embedded Kafka broker running in KRaft mode. The broker and
 * one facade are static and shared by all tests: they are started once before the tests and closed
 * once after them. The facade reaches the broker through a system property, so that property is
 * set before the facade is created. The tests check three things: what the facade produces, read
 * back with a plain Kafka consumer; topic administration and the health check, including that
 * closing a facade leaves no admin thread behind; and the operations the facade refuses.
 */
package org.jalrenor.eventing.facade.impl.kafka;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.jalrenor.eventing.facade.ConsumeOptions;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.TopicCreationOptions;
import org.jalrenor.eventing.facade.TopicId;
import org.jalrenor.eventing.kafka.KafkaEventingClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

class KafkaEventingFacadeTest {

    private static EmbeddedKafkaKraftBroker broker;
    private static KafkaEventingFacade facade;

    @BeforeAll
    static void start() {
        // One broker node, and one partition for any topic the broker creates by default.
        broker = new EmbeddedKafkaKraftBroker(1, 1);
        // The broker runs outside a Spring context, so nothing else calls afterPropertiesSet to
        // start it.
        broker.afterPropertiesSet();
        // Must be set before the shared facade below is created, since the facade finds the broker
        // through it.
        System.setProperty(KafkaEventingClient.BOOTSTRAP_SERVERS_PROPERTY, broker.getBrokersAsString());
        facade = new KafkaEventingFacade();
    }

    @AfterAll
    static void stop() {
        // The facade is closed before the broker goes away, and the property is cleared so later
        // test classes in the same JVM don't see this broker's address.
        facade.close();
        System.clearProperty(KafkaEventingClient.BOOTSTRAP_SERVERS_PROPERTY);
        broker.destroy();
    }

    @Test
    void producedMessagesReachTheTopicWithTheirKeyBytesHeadersAndTimestamp() throws Exception {
        TopicId topic = new TopicId("ns", "orders");
        // With a single partition, the record is sure to be in partition 0, which the consumer
        // below reads.
        facade.createTopic(topic, TopicCreationOptions.builder().partitions(1).build());
        Instant timestamp = Instant.parse("2026-01-02T03:04:05.123Z");
        facade.produce(List.of(Message.builder().key("k1").payload("hello".getBytes(StandardCharsets.UTF_8))
                .headers(Map.of("type", "order")).timestamp(timestamp).build()), topic, null);

        // The consumer has no group id, so it uses assign and seek instead of subscribe and never
        // commits offsets.
        try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(
                Map.of("bootstrap.servers", broker.getBrokersAsString()),
                new StringDeserializer(), new ByteArrayDeserializer())) {
            // The facade is expected to name the Kafka topic by joining the namespace and name
            // with a dot.
            TopicPartition partition = new TopicPartition("ns.orders", 0);
            consumer.assign(List.of(partition));
            // Kafka's default reset policy is latest, so without seeking to the beginning the
            // already written record would be skipped.
            consumer.seekToBeginning(List.of(partition));
            // If nothing arrives within ten seconds, next() throws NoSuchElementException and the
            // test fails.
            ConsumerRecord<String, byte[]> record = consumer.poll(Duration.ofSeconds(10)).iterator().next();
            assertEquals("k1", record.key());
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), record.value());
            assertArrayEquals("order".getBytes(StandardCharsets.UTF_8), record.headers().lastHeader("type").value());
            // The timestamp is compared in epoch milliseconds, the precision Kafka stores, so the
            // .123 fraction must survive exactly.
            assertEquals(timestamp.toEpochMilli(), record.timestamp());
        }
    }

    @Test
    void topicsAreCreatedFoundAndDeletedAndHealthPasses() throws Exception {
        TopicId topic = new TopicId("ns", "invoices");
        assertFalse(facade.topicExists(topic));
        assertEquals(3, facade.createTopic(topic, TopicCreationOptions.builder().partitions(3).build()).getPartitions());
        assertTrue(facade.topicExists(topic));
        facade.checkHealth();
        // Deleting the same topic a second time gives false instead of throwing.
        assertTrue(facade.deleteTopic(topic));
        assertFalse(facade.deleteTopic(topic));

        // a closed facade leaves no admin client thread behind
        long adminThreads = adminThreads();
        // The shared facade stays open, so its admin thread is counted both before and after; any
        // difference comes from this second facade.
        try (KafkaEventingFacade other = new KafkaEventingFacade()) {
            other.checkHealth();
        }
        assertEquals(adminThreads, adminThreads());
    }

    /**
     * Counts live threads whose names start with the Kafka admin client's thread prefix.
     */
    private static long adminThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("kafka-admin-client-thread")).count();
    }

    @Test
    void consumeRemoveSubscriptionAndOutboxAreRefused() {
        TopicId topic = new TopicId("ns", "orders");
        assertThrows(UnsupportedOperationException.class,
                () -> facade.consume(topic, "audit", ConsumeOptions.defaults(), batch -> { }));
        assertThrows(UnsupportedOperationException.class, () -> facade.removeSubscription("ns", "audit"));
        assertThrows(UnsupportedOperationException.class, () -> facade.produceViaOutbox(List.of(), topic, "t1"));
    }
}
