/*
 * Stand-in for the Javacord client library (Discord can not be reached here): the chat is the console.
 */
package org.javacord.api.entity.user;

/**
 * Holds only an id, unlike Javacord's User.
 */
public class User
{
    private final String id;

    public User(String id)
    {
        this.id = id;
    }

    public String getIdAsString()
    {
        return id;
    }
}
