/*
 * Stand-in for the Javacord client library (Discord can not be reached here): the chat is the console.
 */
package org.javacord.api.entity.channel;

public interface TextChannel
{
    /**
     * Void here; Javacord returns a CompletableFuture<Message>.
     */
    void sendMessage(String content);
}
