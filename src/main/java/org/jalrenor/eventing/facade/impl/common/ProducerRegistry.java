package org.jalrenor.eventing.facade.impl.common;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.facade.TopicId;
import org.jalrenor.eventing.produce.EventProducer;

/**
 * Registry for managing event producers with tenant-aware caching.
 *
 * <p>Producers are cached per {@link TopicId} and tenant.</p>
 *
 * <p>The cache uses Caffeine for automatic eviction; evicted producers are closed.</p>
 */
@Slf4j
public class ProducerRegistry {

    private static final String DEFAULT_TENANT_ID = "default-tenant-id";
    private static final int DEFAULT_MAX_CACHE_SIZE = 1000;

    private final TenantContextProvider tenantContextProvider;
    private final Cache<ProducerCacheKey, ProducerHolder> cache;

    public ProducerRegistry(TenantContextProvider tenantContextProvider, Integer maxCacheSize) {
        this.tenantContextProvider = tenantContextProvider;

        // A null size falls back to 1000 cached producers.
        int cacheSize = maxCacheSize != null ? maxCacheSize : DEFAULT_MAX_CACHE_SIZE;

        this.cache = Caffeine.newBuilder()
                .maximumSize(cacheSize)
                .evictionListener((ProducerCacheKey key, ProducerHolder value, RemovalCause cause) -> {
                    if (value != null) {
                        log.debug("Evicting producer from cache, key={}, cause={}", key, cause);
                        value.closeQuietly();
                    }
                })
                .build();
    }

    /**
     * Get or create a producer for the given topic and tenant.
     *
     * @param topicId the topic identifier
     * @param factory the factory to create new producers if needed
     * @return the producer (cached or newly created)
     */
    @SuppressWarnings("unchecked")
    public <T, K> EventProducer<T, K> getOrCreateProducer(TopicId topicId, ProducerFactory<T, K> factory) {
        Objects.requireNonNull(topicId, "topicId must not be null");

        String tenantId = resolveTenantId();
        ProducerCacheKey cacheKey = new ProducerCacheKey(topicId, tenantId);

        // Caffeine computes a missing entry at most once per key, so concurrent callers share one
        // producer. The factory runs only on a miss, and if it throws, the exception propagates
        // and nothing is cached.
        ProducerHolder holder = cache.get(cacheKey, key -> {
            log.info("Creating new producer for topic {}.{}, tenant={}",
                    topicId.getNamespace(), topicId.getName(), tenantId);
            return new ProducerHolder(factory.create());
        });

        log.debug("Using producer for topic {}.{}, tenant={}",
                topicId.getNamespace(), topicId.getName(), tenantId);
        // The cache key ignores T and K, so all callers of one topic must use the same payload and
        // key types, or a ClassCastException may surface later.
        return (EventProducer<T, K>) holder.producer;
    }

    private String resolveTenantId() {
        if (tenantContextProvider == null || !tenantContextProvider.isEnabled()) {
            return DEFAULT_TENANT_ID;
        }
        String tenantId = tenantContextProvider.getTenantId();
        // A null or empty tenant id shares producers with the disabled-tenancy case.
        return (tenantId == null || tenantId.isEmpty()) ? DEFAULT_TENANT_ID : tenantId;
    }

    /**
     * Factory interface for creating new producers
     *
     * @param <T> payload type
     * @param <K> key type
     */
    @FunctionalInterface
    public interface ProducerFactory<T, K> {
        EventProducer<T, K> create();
    }

    private record ProducerCacheKey(TopicId topicId, String tenantId) {
    }

    private record ProducerHolder(EventProducer<?, ?> producer) {

        private void closeQuietly() {
            try {
                producer.close();
            } catch (Exception e) {
                log.debug("Failed to close cached producer", e);
            }
        }
    }
}
