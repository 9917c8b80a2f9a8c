/*
 * Stores towns and their claimed chunks in a local SQLite database and hands every result back as
 * a CompletableFuture. Each public method wraps its JDBC work in submit, which queues it on the
 * single executor thread, so work runs in call order and the one connection is only used from that
 * thread. Auto-commit is off, so each queued piece of work is one transaction: submit commits it
 * when it succeeds and rolls it back when it fails. The constructor queues the schema creation
 * first, so every later call finds the tables present. close lets queued work finish before the
 * connection is closed.
 */
package ru.draralia.townborders.managers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.draralia.townborders.TownBorders;
import ru.draralia.townborders.models.Town;

/**
 * Keeps the towns and their chunks in an SQLite file in the plugin's data folder. All work runs on
 * one thread, in the order of the calls; a failure is logged and the future gets a fallback value.
 */
public class DatabaseManager {
    private final TownBorders plugin;
    /**
     * One thread means all work runs in the order it was submitted, so a query queued right after
     * construction still runs after the tables exist.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Assigned by the first queued task and afterwards read only on the executor thread, which is
     * why no synchronization is needed.
     */
    private Connection connection;

    private interface Work<T> {
        T run() throws SQLException;
    }

    public DatabaseManager(TownBorders plugin) {
        this.plugin = plugin;
        // Queued rather than run here, so the constructor returns at once and later calls line up
        // behind the schema creation.
        submit(() -> {
            plugin.getDataFolder().mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "towns.db"));
            // With auto-commit off, everything a Work does is committed or rolled back together by
            // submit; for example, saveChunks's delete and its inserts land together or not at
            // all.
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS towns (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "name TEXT NOT NULL, owner TEXT NOT NULL, color TEXT NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS chunks (town_id INTEGER NOT NULL, chunk TEXT NOT NULL)");
            }
            return null;
        }, null);
    }

    /**
     * Runs the work on the executor, then commits. On an SQLException it logs the error, rolls
     * back and completes the future with onFailure. Other runtime exceptions are not caught here,
     * so they complete the future exceptionally instead.
     */
    private <T> CompletableFuture<T> submit(Work<T> work, T onFailure) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                T result = work.run();
                connection.commit();
                return result;
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error: " + e.getMessage());
                try {
                    // A failing rollback is swallowed so that the caller still gets the fallback
                    // value rather than an exception.
                    connection.rollback();
                } catch (SQLException ignored) {
                }
                return onFailure;
            }
        }, executor);
    }

    /**
     * Reads every town row, then runs one reused prepared chunk query per town with its id as the
     * parameter. A town with no chunk rows keeps an empty list. On failure the result is an empty
     * list, which looks the same as having no towns.
     */
    public CompletableFuture<List<Town>> getAllTowns() {
        return submit(() -> {
            List<Town> towns = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT id, name, owner, color FROM towns");
                 PreparedStatement chunks = connection.prepareStatement("SELECT chunk FROM chunks WHERE town_id = ?")) {
                while (rows.next()) {
                    // UUID.fromString throws IllegalArgumentException on a malformed owner; submit
                    // does not catch it, so the returned future fails.
                    Town town = new Town(rows.getInt("id"), rows.getString("name"),
                            UUID.fromString(rows.getString("owner")), rows.getString("color"));
                    chunks.setInt(1, town.getId());
                    try (ResultSet chunkRows = chunks.executeQuery()) {
                        while (chunkRows.next()) {
                            // addChunk skips a key already present, so duplicate rows for one
                            // chunk show up once.
                            town.addChunk(chunkRows.getString("chunk"));
                        }
                    }
                    towns.add(town);
                }
            }
            return towns;
        }, new ArrayList<>());
    }

    /**
     * Resolves to the generated town id, or -1 when no key comes back or the insert fails. In a
     * new, empty table the first town gets id 1, the number seen in map area ids such as
     * town_1_world_0_0.
     */
    public CompletableFuture<Integer> createTown(String name, UUID owner, String color) {
        return submit(() -> {
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO towns (name, owner, color) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                insert.setString(1, name);
                insert.setString(2, owner.toString());
                insert.setString(3, color);
                insert.executeUpdate();
                try (ResultSet keys = insert.getGeneratedKeys()) {
                    return keys.next() ? keys.getInt(1) : -1;
                }
            }
        }, -1);
    }

    /**
     * Replaces the town's stored chunks with the copied list: it deletes all rows for the id, then
     * inserts one row per key, all in one transaction. An empty list leaves no rows.
     */
    public CompletableFuture<Void> saveChunks(Town town) {
        // Copied here, on the caller's thread, since the caller goes on changing the list.
        List<String> chunks = new ArrayList<>(town.getChunks());
        return submit(() -> {
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM chunks WHERE town_id = ?");
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO chunks (town_id, chunk) VALUES (?, ?)")) {
                delete.setInt(1, town.getId());
                delete.executeUpdate();
                for (String chunk : chunks) {
                    insert.setInt(1, town.getId());
                    insert.setString(2, chunk);
                    insert.executeUpdate();
                }
            }
            return null;
        }, null);
    }

    /**
     * Removes only the towns row; chunk rows with this town_id stay unless saveChunks has emptied
     * them beforehand.
     */
    public CompletableFuture<Void> deleteTown(int id) {
        return submit(() -> {
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM towns WHERE id = ?")) {
                delete.setInt(1, id);
                delete.executeUpdate();
            }
            return null;
        }, null);
    }

    /**
     * A no-op task is joined so that every earlier task, and anything its callbacks queued, has
     * run. The connection is then closed on its own thread. Shutdown lets that close run, and the
     * wait lasts at most 10 seconds. An interrupt during the wait restores the flag and returns
     * without waiting further.
     */
    public void close() {
        // Waiting for the queued work first lets its callbacks queue what follows it (deleteTown
        // after saveChunks) ahead of the close.
        submit(() -> null, null).join();
        executor.execute(() -> {
            try {
                connection.close();
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error: " + e.getMessage());
            }
        });
        // After shutdown, a further submit is rejected: supplyAsync throws
        // RejectedExecutionException for a shut-down executor.
        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
