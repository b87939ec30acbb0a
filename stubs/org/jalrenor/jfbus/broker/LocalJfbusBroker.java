package org.jalrenor.jfbus.broker;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.jfbus.client.model.EventToReceive;
import org.jalrenor.jfbus.client.model.RegisterConsumerRequest;
import org.jalrenor.jfbus.client.model.RegisterConsumerResponse;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Stand-in for the JFBus broker, which can't be had here: a small in-memory broker over HTTP on 127.0.0.1 that
 * answers the calls of JfbusBrokerClient. Topics have partitions whose event ids count up from 0; a subscription
 * reads one topic from EARLIEST or LATEST; its consumers share it. An event handed to a consumer comes again
 * (retry + 1) when it is not acknowledged within the ack timeout or its consumer is closed; a negative ack gives
 * it up. One receive returns events of one partition, so that a cumulative ack covers the whole batch.
 */
@Slf4j
public class LocalJfbusBroker implements AutoCloseable {

    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
    private final Map<String, Topic> topics = new HashMap<>();
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    private final Map<Long, Subscription> consumers = new HashMap<>();
    private final HttpServer server;
    private long lastConsumerId;
    private int lastGroupId;
    private int published;
    /** The last X-JFEVT-CLIENT header a request carried. */
    @Getter
    private volatile String lastClientHeader;

    /**
     * Starts the broker on the given port of 127.0.0.1, 0 for a free one.
     */
    public LocalJfbusBroker(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/api/v1/", this::handle);
        server.start();
        log.info("JFBus broker stand-in listening on {}", getUrl());
    }

    /**
     * Runs the broker alone; the first argument is the port (default 8080).
     */
    public static void main(String[] args) throws IOException {
        new LocalJfbusBroker(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private record Topic(String namespace, String name, List<List<EventToReceive>> partitions) {
        Map<String, Object> info() {
            return Map.of("namespace", namespace, "name", name, "partitions", partitions.size());
        }
    }

    /** Where a subscription stands: each partition's events below its floor are done. */
    private record Subscription(int groupId, Topic topic, long[] floor, Map<String, Delivery> deliveries) {
    }

    private static final class Delivery {
        int retry = -1;
        long consumerId;
        long deadline = Long.MAX_VALUE;
        boolean done;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String clientHeader = exchange.getRequestHeaders().getFirst("X-JFEVT-CLIENT");
        if (clientHeader != null) {
            lastClientHeader = clientHeader;
        }
        String[] path = exchange.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && !kv[1].isEmpty()) {
                query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        byte[] body;
        try {
            Object result = route(exchange.getRequestMethod(), path, query, exchange.getRequestBody());
            body = result != null ? mapper.writeValueAsBytes(result) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } catch (ResponseStatusException e) {
            status = e.getStatusCode().value();
            body = e.getReason().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object route(String method, String[] p, Map<String, String> q, InputStream in) throws Exception {
        return switch (method + " " + p[0] + "/" + p.length) {
            case "GET topics/1" -> listTopics(q.get("namespace"), q.get("pattern"));
            case "PUT topics/3" -> createTopic(p[1], p[2], q.get("partitions"));
            case "GET topics/3" -> topic(p[1], p[2]).info();
            case "DELETE topics/3" -> deleteTopic(p[1], p[2]);
            case "POST topics/4" -> publish(p[1], p[2], mapper.readValue(in, new TypeReference<>() {}));
            case "POST subscriptions/3" -> subscribe(p[1], p[2], mapper.readValue(in, RegisterConsumerRequest.class));
            case "DELETE subscriptions/3" -> removeSubscription(p[1], p[2]);
            case "GET subscriptions/6" -> receive(p[1], p[2], Long.parseLong(p[4]), q);
            case "POST subscriptions/6" -> acknowledge(p[1], p[2], q);
            case "DELETE subscriptions/5" -> closeConsumer(Long.parseLong(p[4]));
            default -> throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No call " + String.join("/", p));
        };
    }

    private static ResponseStatusException notFound(String what) {
        return new ResponseStatusException(HttpStatus.NOT_FOUND, what + " does not exist");
    }

    private synchronized List<Map<String, Object>> listTopics(String namespace, String pattern) {
        return topics.values().stream()
                .filter(t -> (namespace == null || namespace.equals(t.namespace()))
                        && (pattern == null || t.name().matches(pattern)))
                .map(Topic::info)
                .toList();
    }

    private synchronized Map<String, Object> createTopic(String namespace, String name, String partitions) {
        if (topics.containsKey(namespace + "/" + name)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Topic " + namespace + "/" + name + " already exists");
        }
        List<List<EventToReceive>> lists = new ArrayList<>();
        for (int i = 0; i < (partitions != null ? Integer.parseInt(partitions) : 1); i++) {
            lists.add(new ArrayList<>());
        }
        Topic topic = new Topic(namespace, name, lists);
        topics.put(namespace + "/" + name, topic);
        return topic.info();
    }

    private synchronized Topic topic(String namespace, String name) {
        Topic topic = topics.get(namespace + "/" + name);
        if (topic == null) {
            throw notFound("Topic " + namespace + "/" + name);
        }
        return topic;
    }

    private synchronized Object deleteTopic(String namespace, String name) {
        topics.remove(topic(namespace, name).namespace() + "/" + name);
        return null;
    }

    /** An event with a key goes to the partition of its key, one without to the next partition in turn. */
    private synchronized Object publish(String namespace, String name, List<EventToReceive> events) {
        List<List<EventToReceive>> partitions = topic(namespace, name).partitions();
        for (EventToReceive event : events) {
            int partition = Math.floorMod(event.getKey() != null ? event.getKey().hashCode() : published++,
                    partitions.size());
            event.setPartition(partition);
            event.setId((long) partitions.get(partition).size());
            partitions.get(partition).add(event);
        }
        notifyAll();
        return null;
    }

    private synchronized RegisterConsumerResponse subscribe(String namespace, String name,
                                                            RegisterConsumerRequest request) {
        Topic topic = topic(namespace, request.getTopics().getFirst());
        boolean earliest = request.getInitialPosition() == RegisterConsumerRequest.InitialPositionEnum.EARLIEST;
        Subscription subscription = subscriptions.computeIfAbsent(namespace + "/" + name,
                key -> new Subscription(++lastGroupId, topic,
                        topic.partitions().stream().mapToLong(p -> earliest ? 0 : p.size()).toArray(), new HashMap<>()));
        consumers.put(++lastConsumerId, subscription);
        return new RegisterConsumerResponse(lastConsumerId, subscription.groupId());
    }

    private synchronized Subscription subscription(String namespace, String name) {
        Subscription subscription = subscriptions.get(namespace + "/" + name);
        if (subscription == null) {
            throw notFound("Subscription " + namespace + "/" + name);
        }
        return subscription;
    }

    private synchronized Object removeSubscription(String namespace, String name) {
        Subscription subscription = subscription(namespace, name);
        subscriptions.values().remove(subscription);
        consumers.values().removeIf(s -> s == subscription);
        notifyAll();
        return null;
    }

    private synchronized Object closeConsumer(long consumerId) {
        if (consumers.remove(consumerId) == null) {
            throw notFound("Consumer " + consumerId);
        }
        notifyAll();
        return null;
    }

    /**
     * Waits up to the timeout for at least minBatchSize events that are due, and hands at most maxBatchSize
     * of them to the consumer.
     */
    private synchronized List<ObjectNode> receive(String namespace, String name, long consumerId,
                                                  Map<String, String> q) throws InterruptedException {
        long deadline = System.currentTimeMillis() + Long.parseLong(q.getOrDefault("timeoutMs", "5000"));
        int max = Integer.parseInt(q.getOrDefault("maxBatchSize", "100"));
        int min = Integer.parseInt(q.getOrDefault("minBatchSize", "1"));
        while (true) {
            Subscription subscription = subscription(namespace, name);
            if (consumers.get(consumerId) != subscription
                    || subscription.groupId() != Integer.parseInt(q.get("groupId"))) {
                throw notFound("Consumer " + consumerId);
            }
            long now = System.currentTimeMillis();
            List<EventToReceive> due = new ArrayList<>();
            for (int p = 0; p < subscription.floor().length && due.isEmpty(); p++) {
                List<EventToReceive> events = subscription.topic().partitions().get(p);
                for (int id = (int) subscription.floor()[p]; id < events.size() && due.size() < max; id++) {
                    Delivery delivery = subscription.deliveries().get(p + ":" + id);
                    if (delivery == null || !delivery.done
                            && (delivery.deadline < now || !consumers.containsKey(delivery.consumerId))) {
                        due.add(events.get(id));
                    }
                }
            }
            if (due.size() >= min || now >= deadline) {
                return due.stream().map(event -> {
                    Delivery delivery = subscription.deliveries()
                            .computeIfAbsent(event.getPartition() + ":" + event.getId(), k -> new Delivery());
                    delivery.retry++;
                    delivery.consumerId = consumerId;
                    delivery.deadline = q.containsKey("ackTimeoutMs")
                            ? now + Long.parseLong(q.get("ackTimeoutMs")) : Long.MAX_VALUE;
                    ObjectNode node = mapper.valueToTree(event);
                    return node.put("retry", delivery.retry);
                }).toList();
            }
            wait(Math.min(deadline - now, 100));
        }
    }

    /** A cumulative ack is done with every event of the partition up to the given one; a negative ack gives one up. */
    private synchronized Object acknowledge(String namespace, String name, Map<String, String> q) {
        Subscription subscription = subscription(namespace, name);
        int partition = Integer.parseInt(q.get("partition"));
        long eventId = Long.parseLong(q.get("eventId"));
        if (Boolean.parseBoolean(q.get("cumulative"))) {
            subscription.floor()[partition] = Math.max(subscription.floor()[partition], eventId + 1);
        } else {
            subscription.deliveries().computeIfAbsent(partition + ":" + eventId, k -> new Delivery()).done = true;
        }
        notifyAll();
        return null;
    }
}
