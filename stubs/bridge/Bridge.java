// Stand-in for the console bridge, the emulator that runs libretro cores: not an emulator and no
// core is loaded. It speaks the shared-memory protocol that Session, SessionManager and WorldAudio
// read: frames computed from the ROM's bytes, the frame counter and the input word, at the core's
// size; a tone that follows the input word; pause, resume, flush and quit commands; a save RAM
// that records play and is written to --save.
//
// Start (through the bridge script): bridge --self-test
//   bridge --core <file> --rom <file> --save <file> --shm <name|absolute path> --system-dir <dir> --parent-pid <pid>
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class Bridge {
    // The region layout, as Session and WorldAudio read it.
    static final int PCM = 64, PCM_CAP = 262144, PCM_MAGIC = 0x56474341;
    static final int CTRL = PCM + PCM_CAP, VIDEO = CTRL + 4096, STRIDE = 16 + 256 * 4096 * 4, SLOTS = 3;
    static final int SIZE = VIDEO + SLOTS * STRIDE;
    static final int CTRL_MAGIC = 0x52424343;
    static final int O_SEQ = 16, O_STATUS = 32, O_PID = 40, O_INPUT = 64, O_CMD = 88, O_CMDSEQ = 92, O_ACK = 96;
    static final int CMD_FLUSH = 4, CMD_QUIT = 5, CMD_PAUSE = 6, CMD_RESUME = 7;
    static final int STATUS_RUNNING = 1, STATUS_PAUSED = 2, STATUS_EXITED = 3;
    static final int RATE = 32000, FPS = 60, SRAM = 8192;
    static final Map<String, int[]> SIZES = Map.of("fceumm", new int[] {256, 240}, "snes9x", new int[] {256, 224},
            "genesis_plus_gx", new int[] {320, 224}, "gambatte", new int[] {160, 144}, "stella", new int[] {160, 210});

    private final MappedByteBuffer shm;
    private final byte[] rom;
    private final byte[] sram = new byte[SRAM];
    private final Path save;
    private final int width, height;
    private final byte[] pixels;
    private long frame, head;
    private double phase;

    private Bridge(MappedByteBuffer shm, byte[] rom, Path save, int[] size) throws IOException {
        this.shm = shm;
        this.rom = rom;
        this.save = save;
        this.width = size[0];
        this.height = size[1];
        this.pixels = new byte[width * height * 4];
        if (Files.isRegularFile(save)) {
            byte[] old = Files.readAllBytes(save);
            System.arraycopy(old, 0, sram, 0, Math.min(old.length, SRAM));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 1 && args[0].equals("--self-test")) {
            return;
        }
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i], args[i + 1]);
        }
        Path core = Path.of(opt.get("--core"));
        String coreName = core.getFileName().toString().replaceFirst("_libretro\\.(so|dll)$", "");
        if (!Files.isReadable(core) || !Files.isRegularFile(core) || !SIZES.containsKey(coreName)) {
            System.err.println("bridge: the core could not be read: " + core);
            System.exit(2);
        }
        byte[] rom;
        try {
            rom = Files.readAllBytes(Path.of(opt.get("--rom")));
        } catch (IOException e) {
            rom = new byte[0];
        }
        if (rom.length == 0) {
            System.err.println("bridge: the ROM could not be loaded: " + opt.get("--rom"));
            System.exit(3);
        }
        String shmArg = opt.get("--shm");
        Path region = Path.of(shmArg).isAbsolute() ? Path.of(shmArg) : Path.of("/dev/shm", shmArg);
        MappedByteBuffer shm;
        try (RandomAccessFile file = new RandomAccessFile(region.toFile(), "rw")) {
            file.setLength(SIZE);
            shm = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, SIZE);
        }
        shm.order(ByteOrder.LITTLE_ENDIAN);
        Bridge bridge = new Bridge(shm, rom, Path.of(opt.get("--save")), SIZES.get(coreName));
        bridge.run(Long.parseLong(opt.get("--parent-pid")));
    }

    private void run(long parentPid) throws Exception {
        shm.putInt(0, PCM_MAGIC);
        shm.putInt(4, RATE);
        shm.putInt(8, PCM_CAP);
        shm.putLong(16, 0);
        shm.putInt(CTRL + O_PID, (int) ProcessHandle.current().pid());
        shm.putInt(CTRL + O_STATUS, STATUS_RUNNING);
        VarHandle.releaseFence();
        shm.putInt(CTRL, CTRL_MAGIC);
        int lastCmdSeq = 0;
        boolean paused = false;
        long next = System.nanoTime();
        while (true) {
            if (frame % FPS == 0 && !ProcessHandle.of(parentPid).map(ProcessHandle::isAlive).orElse(false)) {
                System.err.println("bridge: parent " + parentPid + " is gone");
                exit(1);
            }
            int cmdSeq = shm.getInt(CTRL + O_CMDSEQ);
            if (cmdSeq != lastCmdSeq) {
                VarHandle.acquireFence();
                int cmd = shm.getInt(CTRL + O_CMD);
                if (cmd == CMD_PAUSE || cmd == CMD_RESUME) {
                    paused = cmd == CMD_PAUSE;
                    shm.putInt(CTRL + O_STATUS, paused ? STATUS_PAUSED : STATUS_RUNNING);
                } else if (cmd == CMD_FLUSH || cmd == CMD_QUIT) {
                    Files.write(save, sram);
                }
                lastCmdSeq = cmdSeq;
                shm.putInt(CTRL + O_ACK, cmdSeq);
                if (cmd == CMD_QUIT) {
                    exit(0);
                }
            }
            if (!paused) {
                step(shm.getInt(CTRL + O_INPUT));
            }
            next += 1_000_000_000L / FPS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
    }

    private void exit(int code) {
        shm.putInt(CTRL + O_STATUS, STATUS_EXITED);
        System.exit(code);
    }

    /** One frame of play: the save RAM records it, then a frame and its sound are published. */
    private void step(int input) {
        frame++;
        for (int i = 0; i < 8; i++) {
            sram[i] = (byte) (frame >>> (8 * i));
        }
        sram[8 + (int) (frame % (SRAM - 8))] = (byte) input;
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int b = rom[(int) ((x / 8 + (y / 8) * (width / 8) + frame / 4) % rom.length)] & 0xff;
                pixels[i++] = (byte) b;
                pixels[i++] = (byte) (b * 7 + input * 31);
                pixels[i++] = (byte) ((x + y + frame) ^ input);
                pixels[i++] = (byte) 255;
            }
        }
        int slot = VIDEO + (int) (frame % SLOTS) * STRIDE;
        shm.put(slot + 16, pixels);
        shm.putInt(slot + 8, width);
        shm.putInt(slot + 12, height);
        VarHandle.releaseFence();
        shm.putLong(slot, frame);
        VarHandle.releaseFence();
        shm.putLong(CTRL + O_SEQ, frame);
        // A square wave whose pitch follows the input word.
        double hz = 220.0 * (1 + Integer.bitCount(input));
        for (int s = 0; s < RATE / FPS; s++) {
            short sample = (short) (phase < 0.5 ? 3000 : -3000);
            phase = (phase + hz / RATE) % 1.0;
            shm.put(PCM + (int) (head % PCM_CAP), (byte) sample);
            shm.put(PCM + (int) ((head + 1) % PCM_CAP), (byte) (sample >> 8));
            head += 2;
        }
        VarHandle.releaseFence();
        shm.putLong(16, head);
    }
}
