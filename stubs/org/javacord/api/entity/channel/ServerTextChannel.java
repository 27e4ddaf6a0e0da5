/*
 * Stand-in for the Javacord client library (Discord can not be reached here): the chat is the console.
 */
package org.javacord.api.entity.channel;

import org.javacord.api.DiscordApi;

import java.util.Optional;

public class ServerTextChannel implements TextChannel
{
    private final DiscordApi api;
    private final String path;
    private final String name;
    private final Optional<ChannelCategory> category;

    public ServerTextChannel(DiscordApi api, String path, String name, Optional<ChannelCategory> category)
    {
        this.api = api;
        this.path = path;
        this.name = name;
        this.category = category;
    }

    public Optional<ChannelCategory> getCategory()
    {
        return category;
    }

    /**
     * Prints the message with its channel; it then comes back to the listeners as the bot's own.
     */
    @Override
    public void sendMessage(String content)
    {
        System.out.println("[" + path + "] bot: " + content);
        api.dispatch(this, api.getYourself(), content);
    }

    @Override
    public String toString()
    {
        return "ServerTextChannel (name: " + name + ")";
    }
}
