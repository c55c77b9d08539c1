package com.valvavan.skydroid.activityfeed.util;

import com.google.common.base.Optional;
import com.valvavan.data.MutationResult;
import com.valvavan.data.MutationType;

import io.reactivex.functions.Function;

import java.util.Collections;
import java.util.List;

public class UtilFunctions {

    /**
     * Holds only static factories.
     */
    private UtilFunctions() {
        // instantiation not allowed
    }

    /**
     * Static factory method that returns a function that converts a List of T to the first item in the list, as an
     * Optional because RxJava 2 streams carry no null
     */
    public static <T> Function<List<T>, Optional<T>> firstElement() {
        return new Function<List<T>, Optional<T>>() {

            @Override
            public Optional<T> apply(List<T> input) {
                // A null list throws NullPointerException from size().
                return firstOrAbsent(input);
            }

            /**
             * Return the first item in a list, or absent if that list is empty or its first item is null
             */
            public Optional<T> firstOrAbsent(List<T> input) {
                if (input.size() > 0) {
                    return Optional.fromNullable(input.get(0));
                }

                return Optional.absent();
            }
        };
    }

    /**
     * Static factory method that returns a function that returns true if input is not null
     */
    public static <T> Function<T, Boolean> nonNull() {
        return new Function<T, Boolean>() {

            @Override
            public Boolean apply(T input) {
                // Only the null check matters; the input itself is never inspected.
                return isNotNull(input);
            }

            /**
             * Return true if input is not null
             */
            public Boolean isNotNull(T input) {
                return input != null;
            }
        };
    }

    /**
     * Static factory method that returns mutation result items if the mutation type is INSERT or UPDATE, otherwise
     * return an empty list of items for all other types of mutations
     * 
     */
    public static <T> Function<MutationResult<T>, List<T>> insertedOrUpdatedItems() {
        return new Function<MutationResult<T>, List<T>>() {

            @Override
            public List<T> apply(MutationResult<T> input) {
                return extractItems(input);
            }

            /**
             * Return a list of items contained within the mutationResult, if the mutation type is INSERT or UPDATE,
             * returns an empty list for all other types
             */
            public List<T> extractItems(MutationResult<T> input) {
                // Every other mutation type, such as a delete, yields an immutable empty list, so
                // callers must not add to the result.
                if (MutationType.INSERT != input.getType() && MutationType.UPDATE != input.getType()) {
                    return Collections.emptyList();
                }

                // The item list is returned as given by the mutation result.
                return input.getItems();
            }
        };
    }
}
