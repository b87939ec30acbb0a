/*
 * Speaks to the broker over HTTP with JSON: topic administration, publishing, and the subscribe,
 * receive, acknowledge and close calls a consumer makes. Every path is resolved under baseUrl plus
 * /api/v1, and every request carries the fixed headers. Publishing and the outbox share toEvent,
 * which turns an OutgoingEvent into the broker's event model, and post, which sends a list of
 * those events. With a DataSource, sendViaOutbox first stores each event's JSON form in a table as
 * one JDBC batch, then relays every pending row oldest id first and deletes a row only after the
 * broker took it. Broker failures during that relay are logged, and the rows stay for the next
 * send instead of failing the caller.
 */
package org.jalrenor.eventing.jfbus.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.admin.TopicInfo;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.jfbus.outbox.exception.OutboxException;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.jfbus.client.model.EventToPublish;
import org.jalrenor.jfbus.client.model.EventToReceive;
import org.jalrenor.jfbus.client.model.RegisterConsumerRequest;
import org.jalrenor.jfbus.client.model.RegisterConsumerResponse;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/**
 * HTTP/JSON client of the JFBus broker. Broker errors arrive as
 * {@link org.springframework.web.client.RestClientResponseException}.
 *
 * <p>Given a {@link DataSource}, it also offers the outbox: enabled when the setting
 * {@value #OUTBOX_ENABLED_PROPERTY} (a system property) is true.</p>
 */
@Slf4j
public class JfbusBrokerClient implements JfbusOutboxFeature {

    /**
     * Read as a system property on each isOutboxEnabled call, so setting or clearing it at run
     * time takes effect on the next check.
     */
    public static final String OUTBOX_ENABLED_PROPERTY = "jfrog.eventing.outbox.enabled";
    private static final String OUTBOX_SCHEMA = "/jfbus_outbox.sql";

    private final String baseUrl;
    private final Map<String, String> headers;
    private final DataSource dataSource;
    private final RestClient restClient;
    /**
     * JavaTimeModule lets the OffsetDateTime event time of an EventToPublish be written to an
     * outbox row and read back during the relay; without it, Message timestamps could not
     * round-trip through the table.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

    /**
     * @param baseUrl    the broker's address, e.g. {@code http://localhost:8080}
     * @param headers    headers sent with every request (optional)
     * @param dataSource the database that holds the outbox table (optional)
     */
    @Builder
    public JfbusBrokerClient(String baseUrl, Map<String, String> headers, DataSource dataSource) {
        this.baseUrl = baseUrl;
        // Map.copyOf keeps an unmodifiable snapshot, so later changes to the caller's map never
        // reach requests; it rejects null keys or values, while a null map simply means no extra
        // headers.
        this.headers = headers != null ? Map.copyOf(headers) : Map.of();
        this.dataSource = dataSource;
        // this.headers is assigned before this builder runs because the defaultHeaders consumer
        // reads it.
        this.restClient = RestClient.builder()
                .baseUrl(baseUrl + "/api/v1")
                .requestFactory(new JdkClientHttpRequestFactory())
                .defaultHeaders(h -> this.headers.forEach(h::set))
                .build();
    }

    /**
     * Returns a copy of this client that also sends the given headers.
     */
    public JfbusBrokerClient mutate(Map<String, String> extraHeaders) {
        // The extra headers are put after the copy, so they win on a name clash: {A=1} mutated
        // with {A=2, B=3} sends A=2 and B=3. The data source is shared with the copy.
        Map<String, String> merged = new HashMap<>(headers);
        merged.putAll(extraHeaders);
        return new JfbusBrokerClient(baseUrl, merged, dataSource);
    }

    /**
     * Uses PUT with the partition count as a query parameter; the JSON reply becomes the TopicInfo
     * the caller sees.
     */
    public TopicInfo createTopic(String namespace, String name, Integer partitions) {
        return restClient.put().uri("/topics/{ns}/{name}?partitions={p}", namespace, name, partitions)
                .retrieve().body(TopicInfo.class);
    }

    /**
     * Any non-success status propagates as a RestClientResponseException; JfbusAdminClient turns a
     * 404 into false.
     */
    public void deleteTopic(String namespace, String name) {
        restClient.delete().uri("/topics/{ns}/{name}", namespace, name).retrieve().toBodilessEntity();
    }

    /**
     * A missing topic surfaces as HttpClientErrorException.NotFound, which JfbusAdminClient turns
     * into null.
     */
    public TopicInfo findTopic(String namespace, String name) {
        return restClient.get().uri("/topics/{ns}/{name}", namespace, name).retrieve().body(TopicInfo.class);
    }

    /**
     * Lists the topics of a namespace whose names match a regular expression (null: any).
     */
    public List<TopicInfo> findTopics(String namespace, String pattern) {
        // The anonymous ParameterizedTypeReference keeps the List element type, so the JSON array
        // binds to TopicInfo objects rather than maps.
        return restClient.get().uri("/topics?namespace={ns}&pattern={p}", namespace, pattern)
                .retrieve().body(new ParameterizedTypeReference<>() {});
    }

    /**
     * Publishes the events, in order, with the given tenant.
     */
    public void publish(String namespace, String topic, List<? extends OutgoingEvent<?, ?>> events, String tenant) {
        // All events go in a single POST, so the broker receives them in list order, and each
        // carries the same tenant.
        post(namespace, topic, events.stream().map(event -> toEvent(event, tenant)).toList());
    }

    private void post(String namespace, String topic, List<EventToPublish> events) {
        restClient.post().uri("/topics/{ns}/{name}/events", namespace, topic).body(events)
                .retrieve().toBodilessEntity();
    }

    /**
     * The broker key comes from the OutgoingEvent, which holds the extracted key or null, never
     * from a Message's own key field.
     */
    private static EventToPublish toEvent(OutgoingEvent<?, ?> outgoing, String tenant) {
        EventToPublish event = new EventToPublish();
        event.setKey(outgoing.getKey());
        event.setTenant(tenant);
        // A Message contributes its raw payload bytes, its headers as properties and its timestamp
        // pinned to UTC; a null timestamp leaves the event time unset.
        if (outgoing.getValue() instanceof Message message) {
            event.setPayload(message.getPayload());
            event.setProperties(message.getHeaders());
            event.setEventTime(message.getTimestamp() != null ? message.getTimestamp().atOffset(ZoneOffset.UTC) : null);
        } else {
            // Any other value is placed as-is in the payload and serialized by the request body's
            // JSON conversion.
            event.setPayload(outgoing.getValue());
        }
        return event;
    }

    /**
     * The response describes the registered consumer; its ids are what receive, acknowledge and
     * closeConsumer take afterwards.
     */
    public RegisterConsumerResponse subscribe(String namespace, String subscription, RegisterConsumerRequest request) {
        return restClient.post().uri("/subscriptions/{ns}/{sub}", namespace, subscription).body(request)
                .retrieve().body(RegisterConsumerResponse.class);
    }

    /**
     * Waits up to the timeout for events of the subscription; the returned list may be changed.
     */
    public List<EventToReceive> receive(String namespace, String subscription, long consumerId, int groupId,
                                        Duration timeout, Integer maxBatchSize, Integer minBatchSize,
                                        Duration ackTimeout) {
        // The broker holds the request for up to the timeout. The ack timeout goes out in
        // milliseconds, and a null one is passed as null for the broker to decide.
        return restClient.get()
                .uri("/subscriptions/{ns}/{sub}/consumers/{id}/events?groupId={g}&timeoutMs={t}"
                                + "&maxBatchSize={max}&minBatchSize={min}&ackTimeoutMs={ack}",
                        namespace, subscription, consumerId, groupId, timeout.toMillis(), maxBatchSize, minBatchSize,
                        ackTimeout != null ? ackTimeout.toMillis() : null)
                .retrieve().body(new ParameterizedTypeReference<>() {});
    }

    /**
     * Acknowledges an event, or with {@code cumulative} every event of its partition up to it;
     * {@code negative} gives the event up.
     */
    public void acknowledge(String namespace, String subscription, long consumerId, String topic, Integer partition,
                            Long eventId, boolean cumulative, boolean negative) {
        // Partition and event id identify the single event; with cumulative set, the broker treats
        // every earlier event of that partition as acknowledged too.
        restClient.post()
                .uri("/subscriptions/{ns}/{sub}/consumers/{id}/acks?topic={t}&partition={p}&eventId={e}"
                                + "&cumulative={c}&negative={n}",
                        namespace, subscription, consumerId, topic, partition, eventId, cumulative, negative)
                .retrieve().toBodilessEntity();
    }

    /**
     * Ends one consumer of the subscription on the given topic; the subscription itself stays,
     * unlike removeSubscription.
     */
    public void closeConsumer(String namespace, String subscription, String topic, long consumerId) {
        restClient.delete().uri("/subscriptions/{ns}/{sub}/consumers/{id}?topic={t}",
                namespace, subscription, consumerId, topic).retrieve().toBodilessEntity();
    }

    /**
     * Removes a subscription; false when the broker does not know it.
     */
    public boolean removeSubscription(String namespace, String subscription) {
        // Only a 404 is mapped to false; other statuses and connection failures propagate to the
        // caller.
        try {
            restClient.delete().uri("/subscriptions/{ns}/{sub}", namespace, subscription).retrieve().toBodilessEntity();
            return true;
        } catch (HttpClientErrorException.NotFound e) {
            return false;
        }
    }

    @Override
    public boolean isOutboxEnabled() {
        // Both conditions are needed: a DataSource to hold the table, and the system property
        // equal to true, ignoring case, per Boolean.getBoolean.
        return dataSource != null && Boolean.getBoolean(OUTBOX_ENABLED_PROPERTY);
    }

    @Override
    public <T, K> void sendViaOutbox(String namespace, String topic, List<OutgoingEvent<T, K>> events, String tenant) {
        // One connection serves the schema script, the inserts and the relay, and it is closed,
        // together with the script stream, when the method ends.
        try (Connection connection = dataSource.getConnection();
             InputStream schema = getClass().getResourceAsStream(OUTBOX_SCHEMA)) {
            try (Statement statement = connection.createStatement()) {
                // The schema script runs on every send, before the insert, so the table exists
                // even on the first call against a fresh database.
                statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Rows are added to one batch and written by a single executeBatch below, so either
            // the batch runs or an exception leaves this method.
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO jfbus_outbox (namespace, topic, event_key, payload, tenant) VALUES (?, ?, ?, ?, ?)")) {
                for (OutgoingEvent<T, K> event : events) {
                    insert.setString(1, namespace);
                    insert.setString(2, topic);
                    // The key column holds the key's toString; a null key stays null.
                    insert.setString(3, event.getKey() != null ? event.getKey().toString() : null);
                    // The payload column stores the whole broker event as JSON, tenant included,
                    // which is exactly what relayOutbox reads back and posts.
                    insert.setString(4, objectMapper.writeValueAsString(toEvent(event, tenant)));
                    insert.setString(5, tenant);
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            log.debug("Saved {} events to the outbox for topic {}.{}", events.size(), namespace, topic);
            // Relays every pending row, not just the ones inserted above, so rows left by an
            // earlier failed relay go out first.
            relayOutbox(connection);
        } catch (Exception e) {
            // Any failure here, whether SQL, JSON or a missing connection, leaves as
            // OutboxException; broker refusals during the relay are handled inside relayOutbox and
            // don't reach this point.
            throw new OutboxException("Failed to save events to the outbox: " + e.getMessage(), e);
        }
    }

    /**
     * Publishes the pending outbox rows in order, deleting each one the broker accepted.
     * The first row the broker refuses stops the relay; it and the rows after it stay for the next send.
     */
    private synchronized void relayOutbox(Connection connection) throws Exception {
        // synchronized makes relays through one client run one at a time; two concurrent senders
        // would otherwise select the same rows, and the test expects each row to be published
        // once.
        try (Statement select = connection.createStatement();
             ResultSet rows = select.executeQuery("SELECT id, namespace, topic, payload FROM jfbus_outbox ORDER BY id");
             PreparedStatement delete = connection.prepareStatement("DELETE FROM jfbus_outbox WHERE id = ?")) {
            while (rows.next()) {
                // Each row is posted on its own, to the namespace and topic stored with it, so
                // rows from different topics and tenants can share the table.
                post(rows.getString(2), rows.getString(3),
                        List.of(objectMapper.readValue(rows.getString(4), EventToPublish.class)));
                // Deleted only after the post returned, so a row the broker refused is still in
                // the table when the exception ends the loop.
                delete.setLong(1, rows.getLong(1));
                delete.executeUpdate();
            }
        } catch (RestClientException e) {
            // Only broker errors are swallowed; the send that triggered the relay still succeeds,
            // while SQL errors propagate to sendViaOutbox.
            log.warn("Outbox rows stay until the broker takes them: {}", e.getMessage());
        }
    }
}
