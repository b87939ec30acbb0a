/*
 * Plain mutable value-and-key pair used to hand values to the broker client's publish.
 */
package org.jalrenor.eventing.produce;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Plain {@link OutgoingEvent}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DefaultOutgoingEvent<T, K> implements OutgoingEvent<T, K> {
    private T value;
    private K key;
}
