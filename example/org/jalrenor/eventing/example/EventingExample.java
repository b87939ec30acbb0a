/*
 * Runs an end-to-end round trip against a local broker. It builds a facade on a broker client
 * pointed at that broker, creates a one-partition topic, subscribes a printing consumer, publishes
 * three keyed messages and waits for them to arrive. The consumer callback counts a latch down
 * once per printed message, so the main thread learns when all three have arrived, or it gives up
 * after ten seconds. The consumer is cancelled before the topic is deleted, and leaving the try
 * block closes the broker.
 */
package org.jalrenor.eventing.example;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jalrenor.eventing.facade.Cancellable;
import org.jalrenor.eventing.facade.ConsumeOptions;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.TopicCreationOptions;
import org.jalrenor.eventing.facade.TopicId;
import org.jalrenor.eventing.facade.impl.jfbus.JfbusEventingFacade;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.jfbus.broker.LocalJfbusBroker;

/**
 * Starts the JFBus broker stand-in, then creates a topic, consumes it, produces three messages, prints them and
 * deletes the topic.
 */
public class EventingExample {

    public static void main(String[] args) throws Exception {
        // The client built below takes its address from getUrl, so it reaches whatever port this
        // broker listens on.
        try (LocalJfbusBroker broker = new LocalJfbusBroker(0)) {
            EventingFacade facade = JfbusEventingFacade.builder()
                    .brokerClient(JfbusBrokerClient.builder().baseUrl(broker.getUrl()).build())
                    .callerUserAgent("eventing-example/1.0")
                    .build();
            TopicId topic = new TopicId("example", "greetings");
            facade.createTopic(topic, TopicCreationOptions.builder().partitions(1).build());

            // Three counts, one per produced message; the callback counts down per message rather
            // than per batch, so the three may arrive in any split of batches.
            CountDownLatch arrived = new CountDownLatch(3);
            Cancellable consumer = facade.consume(topic, "printer", ConsumeOptions.defaults(), batch -> {
                for (Message message : batch.getMessages()) {
                    System.out.printf("Received key=%s headers=%s payload=%s%n", message.getKey(), message.getHeaders(),
                            new String(message.getPayload(), StandardCharsets.UTF_8));
                    arrived.countDown();
                }
                try {
                    // Acknowledges the whole batch only after every message in it was printed; the
                    // callback is a plain Consumer and can't throw checked exceptions, so a failed
                    // commit is rethrown unchecked.
                    batch.commit();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });

            // Passes null publish options; the three messages share one header map and differ only
            // in key and text.
            facade.produce(List.of(message("1", "hello"), message("2", "bonjour"), message("3", "hallo")), topic, null);
            // await returns false rather than throwing when ten seconds pass with fewer than three
            // messages counted.
            System.out.println("All arrived: " + arrived.await(10, TimeUnit.SECONDS));
            // Stops polling before the topic is deleted, so the consumer is not left reading a
            // topic that no longer exists.
            consumer.cancel();
            System.out.println("Topic deleted: " + facade.deleteTopic(topic));
        }
    }

    private static Message message(String key, String text) {
        return Message.builder()
                .key(key)
                .payload(text.getBytes(StandardCharsets.UTF_8))
                .headers(Map.of("lang", "text/plain"))
                .timestamp(Instant.now())
                .build();
    }
}
