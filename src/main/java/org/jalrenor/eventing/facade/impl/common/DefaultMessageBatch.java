package org.jalrenor.eventing.facade.impl.common;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.MessageBatch;

/**
 * A batch of messages with a single commit function.
 *
 * <p>All messages in a batch share the same commit function. When {@link #commit()}
 * is called, it triggers the underlying commit mechanism. Without a commit function,
 * committing only logs a warning.</p>
 */
@Slf4j
@AllArgsConstructor
public class DefaultMessageBatch implements MessageBatch {

	private final List<Message> messages;
	private final CommitFunction commitFunction;

	@Override
	public List<Message> getMessages() {
		// The list passed at construction is returned as is, not copied.
		return messages;
	}

	@Override
	public void commit() throws Exception {
		// Without a commit function this still returns normally; callers get no exception, only a
		// warning.
		if (commitFunction != null) {
			log.debug("Committing batch of {} messages", messages.size());
			commitFunction.commit();
		} else {
			log.warn("No commit function provided for message batch");
		}
	}

	/**
	 * Functional interface for commit operations that may throw exceptions.
	 */
	@FunctionalInterface
	public interface CommitFunction {
		void commit() throws Exception;
	}
}
