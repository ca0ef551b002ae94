// Starts the real Apache Kafka broker (org.apache.kafka:kafka_2.13, KRaft, one node) on this
// machine for the console and the tests that report: a child JVM on the current class path,
// listening on 127.0.0.1:39091. Not a stand-in: reports go to the real broker and are read back
// with the real consumer.
package backend;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public final class KafkaBroker {
    public static final int PORT = 39091;
    private static final int CONTROLLER_PORT = 39099;
    /** The broker list as the strategy's and config's kafkaParam carry it. */
    public static final String BROKERS = "127.0.0.1:" + PORT;

    private static Process process;

    private KafkaBroker() {
    }

    /** Starts the broker once per JVM and waits until it answers; later calls return at once. */
    public static synchronized void start() {
        if (process != null && process.isAlive()) return;
        try {
            Path dir = Files.createTempDirectory("kafka");
            File props = dir.resolve("server.properties").toFile();
            try (FileWriter w = new FileWriter(props)) {
                w.write("process.roles=broker,controller\nnode.id=1\n"
                        + "controller.quorum.voters=1@127.0.0.1:" + CONTROLLER_PORT + "\n"
                        + "listeners=PLAINTEXT://127.0.0.1:" + PORT + ",CONTROLLER://127.0.0.1:" + CONTROLLER_PORT + "\n"
                        + "advertised.listeners=PLAINTEXT://127.0.0.1:" + PORT + "\n"
                        + "controller.listener.names=CONTROLLER\ninter.broker.listener.name=PLAINTEXT\n"
                        + "listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT\n"
                        + "log.dirs=" + dir.resolve("data") + "\nnum.partitions=1\n"
                        + "auto.create.topics.enable=true\noffsets.topic.replication.factor=1\n"
                        + "transaction.state.log.replication.factor=1\ntransaction.state.log.min.isr=1\n"
                        + "group.initial.rebalance.delay.ms=0\n");
            }
            File out = dir.resolve("broker.log").toFile();
            run(out, "kafka.tools.StorageTool", "format", "-t", Uuid.randomUuid().toString(),
                    "-c", props.getPath()).waitFor();
            process = run(out, "kafka.Kafka", props.getPath());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroyForcibly()));
            long end = System.currentTimeMillis() + 60_000;
            while (!answers()) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("Kafka broker did not start; see " + out);
                }
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Kafka broker did not start", e);
        }
    }

    private static Process run(File log, String main, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-Xmx512m");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(main);
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
    }

    private static boolean answers() {
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Every message on the topic's partition 0 so far, read back with the real consumer. */
    public static List<String> read(String topic, int atLeast, long timeoutMs) {
        Properties p = new Properties();
        p.put("bootstrap.servers", BROKERS);
        List<String> values = new ArrayList<>();
        Thread t = Thread.currentThread();
        ClassLoader caller = t.getContextClassLoader();
        t.setContextClassLoader(KafkaBroker.class.getClassLoader());
        try (KafkaConsumer<byte[], byte[]> c = new KafkaConsumer<>(p, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            TopicPartition tp = new TopicPartition(topic, 0);
            c.assign(List.of(tp));
            c.seekToBeginning(List.of(tp));
            long end = System.currentTimeMillis() + timeoutMs;
            while (values.size() < atLeast && System.currentTimeMillis() < end) {
                for (ConsumerRecord<byte[], byte[]> r : c.poll(Duration.ofMillis(200))) {
                    values.add(r.value() == null ? null : new String(r.value(), StandardCharsets.UTF_8));
                }
            }
        } finally {
            t.setContextClassLoader(caller);
        }
        return values.stream().collect(Collectors.toList());
    }
}
