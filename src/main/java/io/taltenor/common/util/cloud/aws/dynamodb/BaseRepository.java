package io.taltenor.common.util.cloud.aws.dynamodb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Key;
import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Table;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;

/**
 * Stores each item as the JSON of T, in the table named by T's {@link Table} and keyed by its
 * {@link Key} field.
 */
public class BaseRepository<T, K> {

    private final Supplier<DynamoDbClient> clientProvider;
    private final Class<T> type;
    private final ObjectMapper objectMapper;
    private final String tableName;
    private final String keyName;

    public BaseRepository(Supplier<DynamoDbClient> clientProvider, Class<T> type, ObjectMapper objectMapper) {
        this.clientProvider = clientProvider;
        this.type = type;
        this.objectMapper = objectMapper;
        this.tableName = type.getAnnotation(Table.class).value();
        this.keyName = Arrays.stream(type.getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(Key.class))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No @Key field in " + type.getName()))
                .getName();
    }

    public List<T> getAll() {
        return clientProvider.get().scanPaginator(ScanRequest.builder().tableName(tableName).build())
                .items().stream()
                .map(this::fromItem)
                .toList();
    }

    public Optional<T> get(K key) {
        var item = clientProvider.get().getItem(request -> request.tableName(tableName).key(key(key))).item();
        return item == null || item.isEmpty() ? Optional.empty() : Optional.of(fromItem(item));
    }

    public void save(T value) {
        try {
            var item = EnhancedDocument.fromJson(objectMapper.writeValueAsString(value)).toMap();
            clientProvider.get().putItem(request -> request.tableName(tableName).item(item));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Unable to write " + value, e);
        }
    }

    public void delete(K key) {
        clientProvider.get().deleteItem(request -> request.tableName(tableName).key(key(key)));
    }

    private Map<String, AttributeValue> key(K key) {
        return Map.of(keyName, AttributeValue.fromS(key.toString()));
    }

    private T fromItem(Map<String, AttributeValue> item) {
        try {
            return objectMapper.readValue(EnhancedDocument.fromAttributeValueMap(item).toJson(), type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to read an item of " + tableName, e);
        }
    }
}
