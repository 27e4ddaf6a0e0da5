/*
 * Stand-in for the Javacord client library (Discord can not be reached here): the chat is the console.
 */
package org.javacord.api.entity.message;

/**
 * Holds only the yourself flag; Javacord's author also has an id and a name.
 */
public class MessageAuthor
{
    private final boolean yourself;

    public MessageAuthor(boolean yourself)
    {
        this.yourself = yourself;
    }

    public boolean isYourself()
    {
        return yourself;
    }
}
