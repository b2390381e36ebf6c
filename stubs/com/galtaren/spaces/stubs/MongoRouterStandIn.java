/*
 * Stand-in for a MongoDB router (mongos), for the tests and for tries with the example: no
 * MongoDB server can be had on this machine. It hands on to mongo-java-server's in-memory backend
 * and answers the few commands this library sends to its router the way a router does.
 */
package com.galtaren.spaces.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class MongoRouterStandIn extends MemoryBackend {

    @Override
    public CompletionStage<Document> handleCommandAsync(Channel channel, String database, String command, Document query) {
        // Answers ok without flushing anything; a real mongos drops its cached routing table on
        // this command.
        if (command.equalsIgnoreCase("flushRouterConfig")) {
            return CompletableFuture.completedFuture(new Document("ok", 1.0));
        }
        if (command.equalsIgnoreCase("aggregate") && !query.containsKey("cursor")) {
            // the legacy inline form: run it with a cursor and answer with the whole result
            query.put("cursor", new Document());
            return super.handleCommandAsync(channel, database, command, query).thenApply(response -> {
                Document result = new Document("result", ((Document) response.get("cursor")).get("firstBatch"));
                result.put("ok", 1.0);
                return result;
            });
        }
        return super.handleCommandAsync(channel, database, command, query).thenApply(response -> {
            if (command.equalsIgnoreCase("ismaster")) {
                // tells the driver that it talks to a router, which serves reads of any preference
                response.put("msg", "isdbgrid");
            }
            return response;
        });
    }

    public static MongoServer start(String host, int port) {
        MongoServer server = new MongoServer(new MongoRouterStandIn());
        server.bind(host, port);
        return server;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        start("localhost", port);
        System.out.println("MongoDB router stand-in listening on localhost:" + port);
    }
}
