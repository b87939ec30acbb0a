package org.jalrenor.eventing.jfbus;

import java.util.List;

import org.jalrenor.eventing.admin.TopicInfo;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Topic administration on JFBus.
 */
public class JfbusAdminClient {

    private final JfbusBrokerClient brokerClient;

    public JfbusAdminClient(JfbusBrokerClient brokerClient) {
        this.brokerClient = brokerClient;
    }

    /**
     * Creates a topic; the broker picks the number of partitions when it is null.
     */
    public TopicInfo createTopic(String namespace, String name, Integer partitions) {
        return brokerClient.createTopic(namespace, name, partitions);
    }

    /**
     * Deletes a topic; false when there is none.
     */
    public boolean deleteTopic(String namespace, String name) {
        // Only a 404 becomes false; any other broker error reaches the caller.
        try {
            brokerClient.deleteTopic(namespace, name);
            return true;
        } catch (HttpClientErrorException.NotFound e) {
            return false;
        }
    }

    /**
     * Returns the topic, or null when there is none.
     */
    public TopicInfo findTopic(String namespace, String name) {
        // Same rule as deleteTopic: a 404 gives null, other errors propagate.
        try {
            return brokerClient.findTopic(namespace, name);
        } catch (HttpClientErrorException.NotFound e) {
            return null;
        }
    }

    /**
     * Lists the topics of a namespace whose names match a regular expression; null matches any.
     */
    public List<TopicInfo> findTopicsByWildcard(String namespace, String pattern) {
        // A null pattern is passed on unchanged.
        return brokerClient.findTopics(namespace, pattern);
    }
}
