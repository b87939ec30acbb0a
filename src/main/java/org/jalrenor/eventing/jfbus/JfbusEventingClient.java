package org.jalrenor.eventing.jfbus;

import java.util.List;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.facade.PublishOptions;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.produce.DefaultOutgoingEvent;
import org.jalrenor.eventing.produce.EventProducer;

/**
 * Creates producers that publish to JFBus through the broker client.
 */
@Slf4j
public class JfbusEventingClient {

    private final JfbusBrokerClient brokerClient;
    private final TenantContextProvider tenantContextProvider;

    public JfbusEventingClient(JfbusBrokerClient brokerClient, TenantContextProvider tenantContextProvider) {
        this.brokerClient = brokerClient;
        this.tenantContextProvider = tenantContextProvider;
    }

    /**
     * Creates a producer for one topic. Its events carry the tenant that is current when it is created
     * (from the TenantContextProvider, when enabled).
     *
     * @param primaryKey whether the extracted key goes with each event, keeping the events of one key in one partition
     */
    public <T, K> EventProducer<T, K> newProducer(String namespace, String name, Class<T> valueType, Class<K> keyType,
                                                   Function<T, K> keyExtractor, PublishOptions options,
                                                   boolean primaryKey) {
        // The tenant is read once, here, and every batch of this producer keeps it even if the
        // current tenant changes later. It is null without a provider or while the provider is
        // disabled.
        String tenant = tenantContextProvider != null && tenantContextProvider.isEnabled()
                ? tenantContextProvider.getTenantId() : null;
        log.debug("Creating producer for topic {}.{}, tenant={}", namespace, name, tenant);

        return new EventProducer<>() {
            @Override
            public void sendBatch(List<T> values) {
                // One request per batch, in list order; an empty list still makes a request. With
                // primaryKey false, the extractor is never called and every event goes without a
                // key.
                brokerClient.publish(namespace, name, values.stream()
                        .map(value -> new DefaultOutgoingEvent<>(value, primaryKey ? keyExtractor.apply(value) : null))
                        .toList(), tenant);
            }

            @Override
            public void close() {
                // Each batch is one request: nothing is held between them
                log.debug("Closed producer for topic {}.{}, tenant={}", namespace, name, tenant);
            }
        };
    }
}
