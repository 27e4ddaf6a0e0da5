/*
 * Stand-in for the Javacord client library (Discord can not be reached here): the chat is the console.
 */
package org.javacord.api.listener.message;

import org.javacord.api.event.message.MessageCreateEvent;

@FunctionalInterface
public interface MessageCreateListener
{
    void onMessageCreate(MessageCreateEvent event);
}
