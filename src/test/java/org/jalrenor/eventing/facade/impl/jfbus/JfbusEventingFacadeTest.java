/*
 * Runs the facade against a fresh local broker for each test, with a two-partition topic and a
 * tenant provider that reads a mutable field. Consumers started through the helper read from the
 * earliest event and push every batch into a shared queue without committing it, so tests decide
 * what to acknowledge. The tests cover the client header, round-tripping of message fields and
 * tenant, topic administration, health, per-message versus batch acknowledgement, redelivery
 * limits, resubscription, prompt cancellation, the outbox with a broker that goes down, and
 * argument checks.
 */
package org.jalrenor.eventing.facade.impl.jfbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.consume.InitialPosition;
import org.jalrenor.eventing.facade.Cancellable;
import org.jalrenor.eventing.facade.ConsumeOptions;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.MessageBatch;
import org.jalrenor.eventing.facade.TopicCreationOptions;
import org.jalrenor.eventing.facade.TopicId;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.jfbus.outbox.exception.OutboxException;
import org.jalrenor.jfbus.broker.LocalJfbusBroker;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;

class JfbusEventingFacadeTest {

    private static final TopicId TOPIC = new TopicId("ns", "orders");

    /**
     * Filled by consumer threads and drained by the test thread, hence a thread-safe blocking
     * queue.
     */
    private final BlockingQueue<MessageBatch> batches = new LinkedBlockingQueue<>();
    private LocalJfbusBroker broker;
    private JfbusEventingFacade facade;
    /**
     * Volatile because the facade reads it through the tenant provider on other threads after the
     * test changes it.
     */
    private volatile String tenant = "tenant-a";

    /**
     * Each test gets its own broker and a facade with a caller user agent but no data source, so
     * no outbox is available.
     */
    @BeforeEach
    void start() throws Exception {
        broker = new LocalJfbusBroker(0);
        facade = facade("billing/2.1", null);
        facade.createTopic(TOPIC, TopicCreationOptions.builder().partitions(2).build());
    }

    @AfterEach
    void stop() {
        broker.close();
    }

    /**
     * The tenant provider always reports itself enabled and returns the current value of the
     * tenant field at the moment it is asked.
     */
    private JfbusEventingFacade facade(String callerUserAgent, DataSource dataSource) {
        return JfbusEventingFacade.builder()
                .brokerClient(JfbusBrokerClient.builder().baseUrl(broker.getUrl()).dataSource(dataSource).build())
                .tenantContextProvider(new TenantContextProvider() {
                    public boolean isEnabled() {
                        return true;
                    }

                    public String getTenantId() {
                        return tenant;
                    }
                })
                .callerUserAgent(callerUserAgent)
                .build();
    }

    /**
     * EARLIEST lets the consumer see messages produced around the time it subscribes. The 200 ms
     * poll keeps each wait short, and batches::add never commits, so unacknowledged messages come
     * back.
     */
    private Cancellable consume(String subscription, ConsumeOptions.ConsumeOptionsBuilder options) throws Exception {
        return facade.consume(TOPIC, subscription,
                options.initialPosition(InitialPosition.EARLIEST).pollingTimeoutMs(200L).build(), batches::add);
    }

    private List<Message> nextBatch() throws InterruptedException {
        // Waits up to five seconds, then fails the test with a message instead of returning null.
        MessageBatch batch = batches.poll(5, TimeUnit.SECONDS);
        assertNotNull(batch, "no batch arrived");
        return batch.getMessages();
    }

    private static Message message(String key) {
        return Message.builder().key(key).payload(("payload " + key).getBytes(StandardCharsets.UTF_8))
                .headers(Map.of("type", "order")).timestamp(Instant.parse("2026-01-02T03:04:05.123456Z")).build();
    }

    private static List<String> keys(List<Message> messages) {
        return messages.stream().map(Message::getKey).toList();
    }

    @Test
    void everyRequestCarriesTheClientHeader() {
        // The caller user agent comes first, followed by the library's own agent; with a null
        // caller only the library part is sent.
        assertEquals("billing/2.1 JFrog Eventing Client/1.0.0", broker.getLastClientHeader());
        facade(null, null).topicExists(TOPIC);
        assertEquals("JFrog Eventing Client/1.0.0", broker.getLastClientHeader());
    }

    @Test
    void producedMessagesComeBackWithTheirBytesKeyHeadersAndProducerTenant() throws Exception {
        // A minimum batch of 2 makes the two messages of the first produce call arrive together.
        Cancellable consumer = consume("audit", ConsumeOptions.builder().pollingMinBatchSize(2));
        facade.produce(List.of(message("k1"), message("k1")), TOPIC, null);
        // Changed between produce calls; the third message must carry the new tenant, so the
        // tenant is read per produce call rather than once.
        tenant = "tenant-b";
        facade.produce(List.of(message("k1")), TOPIC, null);

        List<Message> first = nextBatch();
        assertEquals(List.of("k1", "k1"), keys(first));
        Message received = first.getFirst();
        assertArrayEquals("payload k1".getBytes(StandardCharsets.UTF_8), received.getPayload());
        assertEquals(Map.of("type", "order"), received.getHeaders());
        // The full microsecond timestamp survives the round trip through the broker.
        assertEquals(Instant.parse("2026-01-02T03:04:05.123456Z"), received.getTimestamp());
        assertEquals("tenant-a", received.getTenantId());
        assertEquals("tenant-b", nextBatch().getFirst().getTenantId());
        consumer.cancel();
    }

    @Test
    void topicsAreCreatedFoundAndDeleted() {
        TopicId topic = new TopicId("ns", "invoices");
        assertFalse(facade.topicExists(topic));
        assertEquals(3, facade.createTopic(topic, TopicCreationOptions.builder().partitions(3).build()).getPartitions());
        assertTrue(facade.topicExists(topic));
        // Creating an existing topic surfaces the broker's 409 as
        // HttpClientErrorException.Conflict.
        assertThrows(HttpClientErrorException.Conflict.class, () -> facade.createTopic(topic, null));
        assertTrue(facade.deleteTopic(topic));
        assertFalse(facade.topicExists(topic));
        assertFalse(facade.deleteTopic(topic));
    }

    @Test
    void healthPassesAgainstALiveBrokerAndFailsAgainstAStoppedOne() throws Exception {
        facade.checkHealth();
        broker.close();
        assertThrows(Exception.class, facade::checkHealth);
        // With the broker down, removeSubscription throws instead of returning false, since only a
        // 404 means the subscription was not found.
        assertThrows(Exception.class, () -> facade.removeSubscription("ns", "audit"));
    }

    @Test
    void batchCommitAcknowledgesTheBatchWhileAMessageCommitAcknowledgesItAlone() throws Exception {
        // A 300 ms ack timeout redelivers whatever stays unacknowledged.
        Cancellable consumer = consume("audit", ConsumeOptions.builder().ackTimeoutMs(300L));
        facade.produce(List.of(message("k1"), message("k1"), message("k1")), TOPIC, null);
        List<Message> first = nextBatch();
        assertEquals(3, first.size());
        // Commits only the middle message, so after the ack timeout the first and third come back
        // as a batch of two.
        first.get(1).getCommitFunc().accept(null);

        MessageBatch redelivered = batches.poll(5, TimeUnit.SECONDS);
        assertEquals(2, redelivered.getMessages().size());
        redelivered.commit();
        // After the batch commit, nothing returns within 800 ms, well past the 300 ms ack timeout.
        assertNull(batches.poll(800, TimeUnit.MILLISECONDS));
        consumer.cancel();
    }

    @Test
    void aBatchWhoseFirstEventWasRedeliveredTooOftenLosesIt() throws Exception {
        // With maxRedeliveryCount 1: delivery one has count 0 and delivery two has count 1, both
        // keeping two events; on delivery three the first event's count is 2, above 1, so it is
        // dropped and one event remains.
        Cancellable consumer = consume("audit", ConsumeOptions.builder().ackTimeoutMs(200L).maxRedeliveryCount(1));
        facade.produce(List.of(message("k1"), message("k1")), TOPIC, null);
        assertEquals(2, nextBatch().size());
        assertEquals(2, nextBatch().size());
        List<Message> third = nextBatch();
        assertEquals(1, third.size());
        third.getFirst().getCommitFunc().accept(null);
        assertNull(batches.poll(800, TimeUnit.MILLISECONDS));
        consumer.cancel();
    }

    @Test
    void aRemovedSubscriptionIsRecreatedUnlessTheValidatorRefuses() throws Exception {
        AtomicBoolean allowed = new AtomicBoolean(true);
        // The validator is asked each time the consumer finds its subscription gone; while it
        // returns true the consumer subscribes again.
        Cancellable consumer = consume("audit", ConsumeOptions.builder().resubscribeValidator(allowed::get));
        assertTrue(facade.removeSubscription("ns", "audit"));
        assertFalse(facade.removeSubscription("ns", "unknown"));
        facade.produce(List.of(message("k1")), TOPIC, null);
        assertEquals(List.of("k1"), keys(nextBatch()));

        allowed.set(false);
        assertTrue(facade.removeSubscription("ns", "audit"));
        // Gives the consumer time to notice the removal and stop before k2 is produced.
        Thread.sleep(500);
        facade.produce(List.of(message("k2")), TOPIC, null);
        assertNull(batches.poll(800, TimeUnit.MILLISECONDS));
        consumer.cancel();
    }

    @Test
    void cancelStopsPromptlyAndClosesTheConsumer() throws Exception {
        // A 30 s poll means cancel must interrupt a waiting poll rather than wait for it to time
        // out.
        Cancellable consumer = facade.consume(TOPIC, "audit", ConsumeOptions.builder()
                .initialPosition(InitialPosition.EARLIEST).pollingTimeoutMs(30_000L).build(), batches::add);
        facade.produce(List.of(message("k1")), TOPIC, null);
        nextBatch();
        long started = System.nanoTime();
        consumer.cancel();
        // Cancel must return within two seconds despite the 30 s poll.
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(2));

        // the unacknowledged message of the closed consumer goes to the next one
        Cancellable next = consume("audit", ConsumeOptions.builder());
        assertEquals(List.of("k1"), keys(nextBatch()));
        next.cancel();
    }

    /**
     * Counts the rows still waiting in the outbox table.
     */
    private static int outboxRows(DataSource dataSource) throws Exception {
        try (Connection connection = dataSource.getConnection();
             ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM jfbus_outbox")) {
            rows.next();
            return rows.getInt(1);
        }
    }

    @Test
    void outboxRowsReachTheTopicAndWaitForTheBrokerWhenItIsDown() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so rows
        // survive each closed connection.
        dataSource.setURL("jdbc:h2:mem:outbox;DB_CLOSE_DELAY=-1");
        // Set here and cleared in finally so no other test sees the outbox enabled.
        System.setProperty(JfbusBrokerClient.OUTBOX_ENABLED_PROPERTY, "true");
        try {
            facade = facade(null, dataSource);
            Cancellable consumer = consume("audit", ConsumeOptions.builder());
            facade.produceViaOutbox(List.of(message("k1")), TOPIC, "tenant-x");
            Message received = nextBatch().getFirst();
            assertEquals("k1", received.getKey());
            assertEquals("tenant-x", received.getTenantId());
            // The relay deleted the row once the broker accepted it.
            assertEquals(0, outboxRows(dataSource));
            consumer.cancel();

            // Kept so the restarted broker listens at the same address the client already points
            // to.
            int port = URI.create(broker.getUrl()).getPort();
            broker.close();
            facade.produceViaOutbox(List.of(message("k2")), TOPIC, "tenant-x");
            // The broker refused the relay, so the row stays, and produceViaOutbox still returned
            // normally.
            assertEquals(1, outboxRows(dataSource));
            broker = new LocalJfbusBroker(port);
            // The new broker starts empty, so the topic must be created again before anything can
            // be published to it.
            facade.createTopic(TOPIC, null);
            consumer = consume("audit", ConsumeOptions.builder().pollingMinBatchSize(2));
            facade.produceViaOutbox(List.of(message("k3")), TOPIC, "tenant-x");
            // k3's send relays the pending k2 row first because rows go out in id order; a minimum
            // batch of 2 makes both arrive together.
            assertEquals(List.of("k2", "k3"), keys(nextBatch()));
            assertEquals(0, outboxRows(dataSource));
            consumer.cancel();

            // two threads sending through one client publish each row once
            Runnable sender = () -> IntStream.range(0, 20)
                    .forEach(i -> facade.produceViaOutbox(List.of(message("c")), TOPIC, "tenant-x"));
            Thread other = new Thread(sender);
            other.start();
            sender.run();
            other.join();
            // A new subscription reads from the earliest event, so it sees the 40 c messages along
            // with the older k2 and k3.
            consumer = consume("race", ConsumeOptions.builder());
            long published = 0;
            // Commits each batch and stops after 800 ms without a new batch; only keys equal to c
            // are counted.
            for (MessageBatch batch; (batch = batches.poll(800, TimeUnit.MILLISECONDS)) != null; batch.commit()) {
                published += keys(batch.getMessages()).stream().filter("c"::equals).count();
            }
            // Twenty sends from each of two threads must give exactly 40, so no row was published
            // twice.
            assertEquals(40, published);
            consumer.cancel();

            JfbusEventingFacade withoutDataSource = facade(null, null);
            // Without a data source the outbox send fails with OutboxException.
            assertThrows(OutboxException.class, () -> withoutDataSource.produceViaOutbox(List.of(message("k4")), TOPIC, "t"));
            System.clearProperty(JfbusBrokerClient.OUTBOX_ENABLED_PROPERTY);
            // With the property cleared, even the facade that has a data source refuses the
            // outbox.
            assertThrows(OutboxException.class, () -> facade.produceViaOutbox(List.of(message("k4")), TOPIC, "t"));
        } finally {
            System.clearProperty(JfbusBrokerClient.OUTBOX_ENABLED_PROPERTY);
        }
    }

    @Test
    void wrongArgumentsAreRefused() {
        // A name made only of a space counts as blank and must be refused like an empty one.
        TopicId blank = new TopicId("ns", " ");
        // A builder given no broker client fails with NullPointerException when built.
        assertThrows(NullPointerException.class, () -> JfbusEventingFacade.builder().build());
        assertThrows(IllegalArgumentException.class, () -> facade.consume(null, "s", null, batches::add));
        assertThrows(IllegalArgumentException.class, () -> facade.consume(TOPIC, null, null, batches::add));
        assertThrows(IllegalArgumentException.class, () -> facade.consume(TOPIC, "s", null, null));
        assertThrows(IllegalArgumentException.class, () -> facade.createTopic(blank, null));
        assertThrows(IllegalArgumentException.class, () -> facade.deleteTopic(blank));
        assertThrows(IllegalArgumentException.class, () -> facade.topicExists(blank));
        assertThrows(IllegalArgumentException.class, () -> facade.removeSubscription("ns", ""));
        assertThrows(IllegalArgumentException.class, () -> facade.removeSubscription(null, "audit"));
    }
}
