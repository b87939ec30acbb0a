/*
 * Builds Kafka producers for the facade's topics and supplies the shared connection settings and
 * topic naming used by the admin client as well. Each EventProducer owns one KafkaProducer with
 * string keys and byte-array values, created eagerly and closed by close. A batch is sent record
 * by record without waiting, then every send is awaited, so sendBatch returns only once all
 * records have been acknowledged.
 */
package org.jalrenor.eventing.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.PublishOptions;
import org.jalrenor.eventing.produce.EventProducer;

/**
 * Creates producers that publish to Kafka. The bootstrap servers come from the setting
 * {@value #BOOTSTRAP_SERVERS_PROPERTY} (a system property, default localhost:9092).
 */
@Slf4j
public class KafkaEventingClient {

    public static final String BOOTSTRAP_SERVERS_PROPERTY = "jfrog.eventing.kafka.bootstrap.servers";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Reads the property on each call, so a change to it affects producers and admin clients
     * created afterwards.
     */
    static Map<String, Object> connectionConfig() {
        return Map.of(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG,
                System.getProperty(BOOTSTRAP_SERVERS_PROPERTY, "localhost:9092"));
    }

    /**
     * The Kafka topic of a namespace and name.
     */
    static String topicName(String namespace, String name) {
        // ("ns", "orders") becomes ns.orders; with a null namespace the name is used alone.
        return namespace == null ? name : namespace + "." + name;
    }

    /**
     * Creates a producer for one topic. A Message goes out as a record with its key, payload, headers and
     * timestamp; another value as its JSON.
     *
     * @param primaryKey whether the extracted key goes with each record, keeping the records of one key in one partition
     */
    public <T, K> EventProducer<T, K> newProducer(String namespace, String name, Class<T> valueType, Class<K> keyType,
                                                   Function<T, K> keyExtractor, PublishOptions options,
                                                   boolean primaryKey) {
        // Every record of this producer goes to the one topic name computed here.
        String topic = topicName(namespace, name);
        KafkaProducer<String, byte[]> producer =
                new KafkaProducer<>(connectionConfig(), new StringSerializer(), new ByteArraySerializer());
        log.debug("Created Kafka producer for topic {}", topic);

        return new EventProducer<>() {
            @Override
            public void sendBatch(List<T> values) throws Exception {
                List<Future<RecordMetadata>> sent = new ArrayList<>();
                for (T value : values) {
                    // Without primaryKey the key is null and Kafka's partitioner spreads records.
                    // With a key, its toString is used, so equal keys land in one partition.
                    K key = primaryKey ? keyExtractor.apply(value) : null;
                    sent.add(producer.send(toRecord(topic, value, key != null ? key.toString() : null)));
                }
                // Waiting only after all sends lets records go out together. The first failed get
                // throws, and the futures after it are not awaited.
                for (Future<RecordMetadata> result : sent) {
                    result.get();
                }
            }

            @Override
            public void close() {
                // Closing the KafkaProducer flushes and releases its resources; the EventProducer
                // can't send afterwards.
                producer.close();
            }
        };
    }

    private static ProducerRecord<String, byte[]> toRecord(String topic, Object value, String key) throws Exception {
        if (!(value instanceof Message message)) {
            // A value that is not a Message goes out as its Jackson JSON bytes, with no headers
            // and no set timestamp.
            return new ProducerRecord<>(topic, key, OBJECT_MAPPER.writeValueAsBytes(value));
        }
        // Header values become UTF-8 bytes; a null header map gives a record with no headers.
        List<Header> headers = message.getHeaders() == null ? List.of() : message.getHeaders().entrySet().stream()
                .map(h -> (Header) new RecordHeader(h.getKey(), h.getValue().getBytes(StandardCharsets.UTF_8)))
                .toList();
        // toEpochMilli drops sub-millisecond digits: 05.123456 seconds becomes 123 ms. A null
        // timestamp leaves the time to the producer.
        Long timestamp = message.getTimestamp() != null ? message.getTimestamp().toEpochMilli() : null;
        // The null partition leaves the choice to Kafka's partitioner based on the key.
        return new ProducerRecord<>(topic, null, timestamp, key, message.getPayload(), headers);
    }
}
