/*
 * Stand-in for the Javacord client library (Discord can not be reached here): the chat is the console.
 */
package org.javacord.api;

import java.util.concurrent.CompletableFuture;

public class DiscordApiBuilder
{
    /**
     * The token is ignored here; Javacord's login fails on an invalid token.
     */
    public DiscordApiBuilder setToken(String token)
    {
        return this;
    }

    /**
     * Any token is taken. Prints the bot's own id, so that a line can mention it as <@id>.
     */
    public CompletableFuture<DiscordApi> login()
    {
        DiscordApi api = new DiscordApi();
        System.out.println("logged in as <@" + api.getYourself().getIdAsString() + ">");
        return CompletableFuture.completedFuture(api);
    }
}
