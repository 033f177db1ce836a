package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * A blacklist category as the console lists it (available or subscribed categories).
 */
public class BlacklistCategoryForClient implements Serializable {

    private static final long serialVersionUID = 1L;

    private String categoryId;
    private String name;
    private String description;
    private boolean subscribed;

    public BlacklistCategoryForClient() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
