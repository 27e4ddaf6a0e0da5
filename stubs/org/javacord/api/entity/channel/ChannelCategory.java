/*
 * Stand-in for the Javacord client library (Discord can not be reached here): the chat is the console.
 */
package org.javacord.api.entity.channel;

public class ChannelCategory
{
    private final String name;

    public ChannelCategory(String name)
    {
        this.name = name;
    }

    /**
     * Only toString gives the name here; Javacord's category has getName.
     */
    @Override
    public String toString()
    {
        return name;
    }
}
