/*
 * Stand-in for the Javacord client library (Discord can not be reached here): the chat is the console.
 */
package org.javacord.api.event.message;

import org.javacord.api.entity.channel.ServerTextChannel;
import org.javacord.api.entity.channel.TextChannel;
import org.javacord.api.entity.message.Message;

import java.util.Optional;

/**
 * Lacks Javacord's getMessageContent and getMessageAuthor shortcuts; go through getMessage.
 */
public class MessageCreateEvent
{
    private final Message message;
    private final TextChannel channel;

    public MessageCreateEvent(Message message, TextChannel channel)
    {
        this.message = message;
        this.channel = channel;
    }

    public Message getMessage()
    {
        return message;
    }

    public Optional<ServerTextChannel> getServerTextChannel()
    {
        return channel instanceof ServerTextChannel ? Optional.of((ServerTextChannel) channel) : Optional.empty();
    }

    public TextChannel getChannel()
    {
        return channel;
    }
}
