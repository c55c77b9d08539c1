package com.valvavan.core;

/**
 * Fills a new dictionary and hands out its immutable copy.
 */
public final class DictionaryBuilder<T> {

    private final UpDictionary<T> dictionary;

    DictionaryBuilder(UpDictionary<T> dictionary) {
        this.dictionary = dictionary;
    }

    public DictionaryBuilder<T> put(String key, T value) {
        dictionary.putValue(key, value);
        return this;
    }

    public UpDictionary<T> build() {
        return dictionary.toImmutable();
    }
}
