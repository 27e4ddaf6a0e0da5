/*
 * Runs a Discord bot that prepares a MySQL-backed handler, then listens for messages, records
 * those from allowed channel categories, and replies when it is mentioned or when the channel
 * matches a test name. At startup, MySQL initialisation runs on its own thread while the main
 * thread sets up the parser, executor and annotation map. With more than ten cached strings, the
 * main thread also loops on matrix updates until the size condition holds. Each accepted message
 * goes to MessageResponseHandler and is followed by a background string and matrix update, and
 * replies come from MessageResponseHandler.selectReponseMessage.
 */
package PresentationLayer;

import QuareNor.CustomError;
import QuareNor.MYSQLDatahandler;
import QuareNor.MessageResponseHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.javacord.api.DiscordApi;
import org.javacord.api.DiscordApiBuilder;
import org.javacord.api.entity.channel.ServerTextChannel;
import org.javacord.api.entity.user.User;

public class DiscordHandler {
    public static void main(String[] args) {

        // The main thread does not wait for this thread, so the setup steps below may run while
        // MySQL initialisation is still in progress; a failure here is only logged.
        new Thread(() -> {
            try {
                MYSQLDatahandler.instance.initiateMYSQL();
                System.out.println("finished initiating MYSQL");
            } catch (SQLException | IOException ex) {
                Logger.getLogger(DiscordHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }).start();


        MYSQLDatahandler.instance.shiftReduceParserInitiate();

        MYSQLDatahandler.instance.instantiateExecutor();

        MYSQLDatahandler.instance.instantiateAnnotationMap();

        // keep updating the matrixes until enough string pairs are covered; pairs are only scored
        // with more than 10 cached strings
        if(MYSQLDatahandler.instance.getstringCacheSize() > 10) {
            // With 11 cached strings the right side is 11*11-11 = 110, so updates repeat until the
            // score matrix size reaches 8 (8*8*2 = 128).
            while(MYSQLDatahandler.instance.getScoreMatrixSize()*MYSQLDatahandler.instance.getScoreMatrixSize()*2 < MYSQLDatahandler.instance.getstringCacheSize()*MYSQLDatahandler.instance.getstringCacheSize()-MYSQLDatahandler.instance.getstringCacheSize()) {
                MYSQLDatahandler.instance.checkIfUpdateMatrixes();
            }
        }

        String token = "YOUR_DISCORD_BOT_TOKEN";// get token from Discord Applications

        // join blocks until login completes, so the listener below is registered only on a
        // logged-in client.
        DiscordApi api = new DiscordApiBuilder().setToken(token).login().join();

        api.addMessageCreateListener(event -> {
            // Messages sent by the bot itself are skipped, so its own replies are never recorded
            // and never trigger another reply.
            if (!event.getMessage().getAuthor().isYourself()) {
                String category = event.getServerTextChannel().flatMap(ServerTextChannel::getCategory).toString();
                // strip the "Optional[" prefix and the closing "]"
                category = category.substring(9, category.length() - 1);
                boolean channelpermissionsDenied = false;

                // A channel with no category, or a message outside a server text channel such as a
                // direct message, prints "Optional.empty", which the trim above turns into "empt",
                // so it falls to default and is denied.
                switch (category) {
                    case "Server Area":
                        // This get is reached only when a category was found, which needs a server
                        // text channel, so it has a value here; within "Server Area" only channels
                        // whose text contains "chat-live" are accepted.
                        if (!event.getServerTextChannel().get().toString().contains("chat-live")) {
                            channelpermissionsDenied = true;
                        }
                        break;

                    // Public Area and Information Area accept every channel in them.
                    case "Public Area":
                        break;

                    case "Information Area":
                        break;

                    default:
                        channelpermissionsDenied = true;
                        break;
                }

                if (!channelpermissionsDenied) {
                    List<User> userlist = event.getMessage().getMentionedUsers();

                    // The message's toString form is used as its text, and the id string of each
                    // mentioned user is removed from it.
                    String messageText = event.getMessage().toString();
                    if (userlist != null) {
                        for (User user : userlist) {
                            messageText = messageText.replace(user.getIdAsString(), "");
                        }
                    }

                    MessageResponseHandler.addMessage(messageText);

                    // Each accepted message starts a new thread that runs the string update and
                    // then the matrix update, so the listener returns without waiting; a
                    // CustomError is only logged.
                    new Thread(() -> {
                        try {
                            MYSQLDatahandler.instance.checkIfUpdateStrings();
                            MYSQLDatahandler.instance.checkIfUpdateMatrixes();
                        } catch (CustomError ex1) {
                            Logger.getLogger(DiscordHandler.class.getName()).log(Level.SEVERE, null, ex1);
                        }
                    }).start();
                }
                // This check runs whether or not the channel was accepted above, so a mention in a
                // denied channel still gets a reply; outside a server text channel the name test
                // sees "" and only a mention counts.
                if (event.getMessage().getMentionedUsers().contains(api.getYourself()) || event.getServerTextChannel().map(ServerTextChannel::toString).orElse("").contains("minor-test")) {
                    try {
                        String ResponseStr = MessageResponseHandler.selectReponseMessage(event.getMessage().toString());
                        // An empty response sends nothing.
                        if (!ResponseStr.isEmpty()) {
                            System.out.print("\nResponseStr3: " +  ResponseStr + "\n");
                            event.getChannel().sendMessage(ResponseStr);
                        }
                    } catch (CustomError ex) {
                        Logger.getLogger(DiscordHandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
    }
}
