/*
 * Holds one compiled script read from a binary source and links it to the scripts it depends on.
 * load reads, in order, dependency names, field symbols with offsets, the entry index, constants,
 * names, and methods whose code is a list of length-prefixed byte blocks. The data comes from an
 * entry in a packed .rc archive or from a plain resource. After reading, each dependency is loaded
 * through ScriptManager, which may call back into load for another file. instantiate then builds a
 * ScriptRunner bound to this file's slot index and starting at the entry index.
 */
package script;

import RenroNex.GameUtils;
import RenroNex.PackedResources;
import app.game.ScriptGameCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ScriptFile {
    public String path;
    /**
     * Dependency script names, each loaded as "/name.s" once the file has been read.
     */
    public String[] strings;
    /**
     * Slot in ScriptManager.scripts, set before load and copied into each runner's classIndex.
     */
    public int index;
    private DataInputStream reader;
    private ScriptSymbol[] symbols;
    public CachedValue[] fields;
    public ScriptFunction[] methods;
    public String[] names;
    private String[] constants;
    /**
     * Entry index read from the file; instantiate uses it as the runner's starting stackTop.
     */
    private int mainIndex;
    private int instanceCount = 0;
    private InputStream stream;
    /**
     * Archive shared by every ScriptFile in packed mode. It is opened again whenever the computed
     * archive path differs from loadedPath, and it is closed after each entry is read.
     */
    private static PackedResources archive = null;
    private String loadedPath = null;

    /**
     * Counts the instantiation, then builds a runner whose classIndex is set before initialize
     * runs and whose stackTop starts at the entry index.
     */
    public final ScriptRunner instantiate(ScriptEventListener listener) {
        ++this.instanceCount;

        ScriptRunner runner = new ScriptRunner(listener);
        runner.classIndex = index;
        runner.initialize();
        runner.stackTop = mainIndex;

        return runner;
    }

    public final void load(String path) {
        // In packed mode the script comes from an archive entry; otherwise it is opened as a
        // resource by its path.
        if (ScriptGameCanvas.packedMode) {
            int count;
            this.path = path;
            String archivePath = null;
            String entryPath = path;
            // The search starts at index 1, so a leading slash is ignored. A path with no further
            // slash, such as "/main.s", is read from "/ss.rc" under its own name.
            int slash = path.indexOf('/', 1);
            if (slash == -1) {
                archivePath = "/ss.rc";
            } else {
                // the archive is named after the directory part, the entry keeps the last two parts
                String[] array = GameUtils.split(path, '/');

                String str = "";
                for (int j = 0; j < array.length - 1; ++j) {
                    str = str + "/" + array[j];
                }
                archivePath = str + ".rc";
                entryPath = "/" + array[array.length - 2] + "/" + array[array.length - 1];
            }
            ByteArrayInputStream entryStream = null;
            try {
                if (archive == null) {
                    archive = PackedResources.open(archivePath);
                    loadedPath = archivePath;
                } else if (loadedPath != archivePath) {
                    archive = PackedResources.open(archivePath);
                    loadedPath = archivePath;
                }
                if (archive != null) {
                    byte[] read = archive.read(entryPath);
                    if (read != null) {
                        System.out.println("ScriptName:" + entryPath);
                        System.out.println(read.length);
                    }
                    entryStream = new ByteArrayInputStream(read);
                    archive.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                this.reader = new DataInputStream(entryStream);
                if (this.reader == null) {
                    System.out.println("脚本" + entryPath + "没有找到");
                    return;
                }
                // Each section starts with a big-endian int count, as DataInputStream reads it.
                // Any read failure is printed and load returns before any dependency is loaded.
                count = this.reader.readInt();
                this.strings = new String[count];
                int j;
                for (j = 0; j < count; ++j) {
                    strings[j] = this.reader.readUTF();
                }

                count = this.reader.readInt();
                this.fields = new CachedValue[count];
                // fields and symbols share one count and stay index-aligned.
                this.symbols = new ScriptSymbol[count];
                for (j = 0; j < count; ++j) {
                    this.fields[j] = new CachedValue();
                    this.symbols[j] = new ScriptSymbol(this);
                    this.symbols[j].name = this.reader.readUTF();
                    this.symbols[j].offset = this.reader.readInt();
                }

                this.mainIndex = this.reader.readInt();
                count = this.reader.readInt();
                this.constants = new String[count];
                for (j = 0; j < count; ++j) {
                    this.constants[j] = this.reader.readUTF();
                }
                count = this.reader.readInt();
                this.names = new String[count];

                for (j = 0; j < count; ++j) {
                    this.names[j] = this.reader.readUTF();
                }
                count = this.reader.readInt();
                this.methods = new ScriptFunction[count];

                for (j = 0; j < count; ++j) {
                    this.methods[j] = new ScriptFunction();
                    this.methods[j].name = this.reader.readUTF();
                    this.methods[j].index = this.reader.readInt();
                    // A method's code is split into blocks, and each block is stored as an int
                    // length followed by that many bytes.
                    int blockCount = this.reader.readInt();
                    this.methods[j].code = new byte[blockCount][];
                    for (int k = 0; k < blockCount; ++k) {
                        int blockLength = this.reader.readInt();
                        this.methods[j].code[k] = new byte[blockLength];
                        for (int l = 0; l < blockLength; ++l) {
                            this.methods[j].code[k][l] = this.reader.readByte();
                        }
                    }
                }
                // Only the byte stream is closed here, because the archive was already closed
                // after its read.
                entryStream.close();
                this.reader = null;
            } catch (Exception e2) {
                e2.printStackTrace();
                return;
            }
            // Every entry in strings is treated as a dependency and loaded as "/name.s"; a script
            // that could not be read whole has returned above.
            count = this.strings.length;
            for (int i = 0; i < count; ++i) {
                ScriptManager.loadScript("/" + this.strings[i] + ".s");
            }
        } else {
            this.path = path;
            try {
                // Resource mode reads the same layout directly from the opened stream.
                this.stream = ScriptGameCanvas.openRes(getClass(), path);
                this.reader = new DataInputStream(this.stream);
                if (this.reader == null) {
                    System.out.println("脚本" + path + "没有找到");
                    return;
                }
                int count = this.reader.readInt();
                this.strings = new String[count];
                for (int i = 0; i < count; ++i) {
                    this.strings[i] = this.reader.readUTF();
                }

                count = this.reader.readInt();
                this.fields = new CachedValue[count];
                this.symbols = new ScriptSymbol[count];
                for (int i = 0; i < count; ++i) {
                    this.fields[i] = new CachedValue();
                    this.symbols[i] = new ScriptSymbol(this);
                    this.symbols[i].name = this.reader.readUTF();
                    this.symbols[i].offset = this.reader.readInt();
                }

                this.mainIndex = this.reader.readInt();
                count = this.reader.readInt();
                this.constants = new String[count];
                for (int j = 0; j < count; ++j) {
                    this.constants[j] = this.reader.readUTF();
                }
                count = this.reader.readInt();
                this.names = new String[count];

                for (int j = 0; j < count; ++j) {
                    this.names[j] = this.reader.readUTF();
                }
                count = this.reader.readInt();
                this.methods = new ScriptFunction[count];

                for (int j = 0; j < count; ++j) {
                    this.methods[j] = new ScriptFunction();
                    this.methods[j].name = this.reader.readUTF();
                    this.methods[j].index = this.reader.readInt();
                    int blockCount = this.reader.readInt();
                    this.methods[j].code = new byte[blockCount][];
                    for (int k = 0; k < blockCount; ++k) {
                        int blockLength = this.reader.readInt();
                        this.methods[j].code[k] = new byte[blockLength];
                        for (int l = 0; l < blockLength; ++l) {
                            this.methods[j].code[k][l] = this.reader.readByte();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                // The resource is closed whether or not it was read whole.
                try {
                    if (this.stream != null) {
                        this.stream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.stream = null;
                this.reader = null;
            }

            // This is reached only when reading finished, since the catch returns. path was set at
            // the top of load, so a dependency that points back here is found by ScriptManager
            // rather than loaded again.
            int count = this.strings.length;
            for (int i = 0; i < count; ++i) {
                ScriptManager.loadScript("/" + this.strings[i] + ".s");
            }
        }
    }

    /**
     * Returns the position of the first method with this name, or -1.
     */
    public final int findMethod(String s) {
        int n = this.methods.length;
        for (int i = 0; i < n; ++i) {
            if (this.methods[i].name.equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike findMethod, this returns the symbol's stored offset rather than its position,
     * and -1 when the name is absent.
     */
    public final int findField(String s) {
        int n = this.symbols.length;
        for (int i = 0; i < n; ++i) {
            if (this.symbols[i].name.equals(s)) {
                return this.symbols[i].offset;
            }
        }
        return -1;
    }
}
