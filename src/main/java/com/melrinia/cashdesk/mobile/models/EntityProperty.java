/*
 * A plain holder with no logic of its own: each field is read and written only through its getter
 * and setter, and nothing checks or converts the values.
 */
package com.melrinia.cashdesk.mobile.models;

/**
 * One named property value of an entity, such as an organization setting. The id stays null until
 * the row is stored.
 */
public class EntityProperty {

    private String id;
    private String entityId;
    /**
     * Says which kind of entity entityId refers to; the two together name the owner of the
     * property.
     */
    private EntityType entityType;
    private String name;
    /**
     * Kept as text whatever the property means; callers parse it themselves.
     */
    private String value;

    public EntityProperty() {
    }

    /**
     * Fills every field except id, which setId has to supply later.
     */
    public EntityProperty(String entityId, EntityType entityType, String name, String value) {
        this.entityId = entityId;
        this.entityType = entityType;
        this.name = name;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
