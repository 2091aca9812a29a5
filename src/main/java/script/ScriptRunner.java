/*
 * Interprets compiled script methods held in ScriptManager.scripts. execute() fetches one byte
 * array per pc, decodes up to three operands, resolves them into leftOperand and rightOperand,
 * computes a result in rightOperand and writes it back through storeResult to a stack slot, a
 * script field or one of three register slots. Calls push the caller's class, method and pc as
 * three stack slots and then reserve a frame of locals; returns unwind both. A separate Vector
 * holds values moved by opcodes 26 and 27 and by the public pop methods. The runner is a state
 * machine advanced by repeated outside calls to execute(), and invoke can block a second thread on
 * lock until a return wakes it.
 */
package script;

import app.game.ScriptGameCanvas;
import java.util.Vector;

public final class ScriptRunner {

    /**
     * Index of the script whose method table invoke() and callMethod search, and whose fields
     * operand types 6 and 7 and readOperandValue type 6 address; calls into other scripts change
     * currentClass, not this.
     */
    public int classIndex;
    /**
     * Checked before every instruction in execute(); set true by initialize() and changed by
     * setRunning.
     */
    private boolean running;
    /**
     * Execution state read by execute(): 1 waits for the sleep timer, 2 runs instructions, and 3
     * or any other value makes execute() return at once.
     */
    private int state;
    /**
     * Millisecond start and length of the pause set by opcode 31, compared against
     * ScriptGameCanvas.currentTimeMillis().
     */
    private long sleepStart;
    private int sleepTime;
    /**
     * Opaque int kept for callers through setTag and getTag; no other shown code reads it.
     */
    private int tag;
    /**
     * Value stack of stackSize slots, allocated by initialize(); it holds saved return positions,
     * frame locals and absolute slots addressed by operand types 4 and 5.
     */
    private CachedValue[] stack;
    private int stackSize;
    /**
     * Top of the current frame; locals are addressed downward from it as stackTop minus an offset.
     */
    public int stackTop;
    public int methodIndex;
    public int currentClass;
    /**
     * Number of active frames; at 0 no caller position is saved when the next method is entered.
     */
    private int callDepth;
    /**
     * Index of the current instruction in currentMethod.code, which holds one byte array per
     * instruction; jumps and calls store target minus one because execute() adds one after every
     * instruction.
     */
    public int pc;
    /**
     * Number of instructions in the current method; when pc reaches it the loop sets state 3.
     */
    private int codeLength;
    /**
     * Slots reserved for the current method's locals, taken from currentMethod.index and
     * subtracted again on return.
     */
    private int frameSize;
    private ScriptFunction currentMethod;
    private byte[] code;
    /**
     * Read position inside code, reset to 0 at each instruction fetch.
     */
    private int codePos;
    private ScriptEventListener host;
    private boolean yielded;
    /**
     * Operand types 15, 16 and 17 read and write these three slots; constSlot is also filled from
     * outside by setIntConstant and setBoolConstant.
     */
    private CachedValue argSlot;
    private CachedValue thisSlot;
    private CachedValue constSlot;
    /**
     * resolveLeft fills leftOperand and resolveRight fills rightOperand; each computing opcode
     * leaves its result in rightOperand for storeResult.
     */
    private CachedValue leftOperand;
    private CachedValue rightOperand;
    /**
     * Decoded operand descriptors reused across instructions; only the branch opcodes fill
     * thirdInsn.
     */
    private OperandSlot firstInsn;
    private OperandSlot secondInsn;
    private OperandSlot thirdInsn;
    /**
     * Position of the method entered by a waiting invoke(), recorded before the caller blocks.
     */
    int waitClass;
    int waitMethod;
    int waitPc;
    /**
     * Set by invoke(..., true) and cleared under lock by returnFromCall; volatile so the blocked
     * thread and the executing thread see the same value.
     */
    volatile boolean wakeOnReturn;
    Object lock;
    /**
     * Holds values pushed by opcode 26 and removed by opcode 27 and by popInt, popBoolean and
     * popString.
     */
    private Vector tempStack;

    /**
     * Leaves host null and stack unallocated, so initialize() must run before execute() or
     * invoke(); opcode 30 with a name lacking an underscore would then throw NullPointerException
     * on host.
     */
    public ScriptRunner() {
        host = null;
        stackSize = 0x64;
        argSlot = new CachedValue();
        thisSlot = new CachedValue();
        constSlot = new CachedValue();
        leftOperand = new CachedValue();
        rightOperand = new CachedValue();
        firstInsn = new OperandSlot(this);
        secondInsn = new OperandSlot(this);
        thirdInsn = new OperandSlot(this);
        lock = new Object();
        tempStack = new Vector();
    }

    /**
     * Same setup plus the listener used by opcode 30, and calls initialize() so the runner starts
     * allocated and idle in state 3.
     */
    public ScriptRunner(ScriptEventListener scriptengine) {
        host = null;
        stackSize = 0x64;
        argSlot = new CachedValue();
        thisSlot = new CachedValue();
        constSlot = new CachedValue();
        leftOperand = new CachedValue();
        rightOperand = new CachedValue();
        firstInsn = new OperandSlot(this);
        secondInsn = new OperandSlot(this);
        thirdInsn = new OperandSlot(this);
        lock = new Object();
        tempStack = new Vector();
        host = scriptengine;
        initialize();
        System.out.print("");
    }

    // Saves the caller's class, method and pc on the stack, then enters the method.
    private void callMethod(int i) {
        // Only nested calls save a return position. Example: with stackTop 3 and callDepth 1,
        // slots 6, 5 and 4 get class, method and pc, and a method whose index is 4 then moves
        // stackTop to 10.
        if (callDepth > 0) {
            stackTop = stackTop + 3;
            stack[stackTop].intValue = currentClass;
            stack[stackTop - 1].intValue = methodIndex;
            stack[stackTop - 2].intValue = pc;
        }
        // Methods come from the classIndex script, so callMethod only enters this runner's own
        // script; opcode 38 reaches other scripts by name.
        currentMethod = ScriptManager.scripts[classIndex].methods[i];
        // Reserving the frame after the saved slots keeps locals, read as stackTop minus an
        // offset, above the return data.
        stackTop = stackTop + currentMethod.index;
        currentClass = classIndex;
        frameSize = currentMethod.index;
        callDepth++;
        methodIndex = i;
        // Callers inside execute() decrement pc afterwards so the loop's increment lands on
        // instruction 0.
        pc = 0;
        codeLength = ScriptManager.scripts[classIndex].methods[i].code.length;
        state = 2;
    }

    private byte readByte() {
        byte value = code[codePos];
        codePos++;
        return value;
    }

    // Reads a big-endian 32-bit integer.
    private int readInt() {
        // Each byte is masked with 0xff before shifting so a negative byte does not sign-extend.
        // Example: bytes 00 00 01 FF give 256 + 255 = 511; without the mask the last byte would
        // add -1.
        byte b1 = code[codePos];
        byte b2 = code[codePos + 1];
        byte b3 = code[codePos + 2];
        byte b4 = code[codePos + 3];
        codePos += 4;
        return ((b1 & 0xff) << 24) + ((b2 & 0xff) << 16) + ((b3 & 0xff) << 8) + (b4 & 0xff);
    }

    /**
     * Copies the value named by secondInsn into rightOperand field by field, so later arithmetic
     * on rightOperand never changes the source. Types 2 and 3 set the kind and one field only,
     * leaving other fields from the previous instruction. Types without a case, such as 12, 18 and
     * 19, leave rightOperand unchanged.
     */
    private void resolveRight() {
        switch (secondInsn.type) {
        case 1:
            rightOperand.kind = 0;
            rightOperand.intValue = secondInsn.intLiteral;
            break;

        case 2:
            rightOperand.kind = 1;
            rightOperand.altIntValue = 0;
            break;

        case 3:
            rightOperand.kind = 2;
            rightOperand.stringValue = secondInsn.stringLiteral;
            break;

        case 4:
            rightOperand.kind = stack[secondInsn.stackIndex].kind;
            rightOperand.intValue = stack[secondInsn.stackIndex].intValue;
            rightOperand.altIntValue = stack[secondInsn.stackIndex].altIntValue;
            rightOperand.stringValue = stack[secondInsn.stackIndex].stringValue;
            break;

        case 5:
            rightOperand.kind = stack[secondInsn.indexedStackIndex].kind;
            rightOperand.intValue = stack[secondInsn.indexedStackIndex].intValue;
            rightOperand.altIntValue = stack[secondInsn.indexedStackIndex].altIntValue;
            rightOperand.stringValue = stack[secondInsn.indexedStackIndex].stringValue;
            break;

        case 6:
            rightOperand.kind = ScriptManager.scripts[classIndex].fields[secondInsn.fieldIndex].kind;
            rightOperand.intValue = ScriptManager.scripts[classIndex].fields[secondInsn.fieldIndex].intValue;
            rightOperand.altIntValue = ScriptManager.scripts[classIndex].fields[secondInsn.fieldIndex].altIntValue;
            rightOperand.stringValue = ScriptManager.scripts[classIndex].fields[secondInsn.fieldIndex].stringValue;
            break;

        case 7:
            rightOperand.kind = ScriptManager.scripts[classIndex].fields[secondInsn.indexedFieldIndex].kind;
            rightOperand.intValue = ScriptManager.scripts[classIndex].fields[secondInsn.indexedFieldIndex].intValue;
            rightOperand.altIntValue = ScriptManager.scripts[classIndex].fields[secondInsn.indexedFieldIndex].altIntValue;
            rightOperand.stringValue = ScriptManager.scripts[classIndex].fields[secondInsn.indexedFieldIndex].stringValue;
            break;

        case 8:
        case 20:
            // Types 8 and 20 address a local as stackTop minus localOffset: with stackTop 10 and
            // offset 2 the value comes from stack[8].
            rightOperand.kind = stack[stackTop - secondInsn.localOffset].kind;
            rightOperand.intValue = stack[stackTop - secondInsn.localOffset].intValue;
            rightOperand.altIntValue = stack[stackTop - secondInsn.localOffset].altIntValue;
            rightOperand.stringValue = stack[stackTop - secondInsn.localOffset].stringValue;
            break;

        case 9:
            rightOperand.kind = stack[stackTop - secondInsn.indexedLocalOffset].kind;
            rightOperand.intValue = stack[stackTop - secondInsn.indexedLocalOffset].intValue;
            rightOperand.altIntValue = stack[stackTop - secondInsn.indexedLocalOffset].altIntValue;
            rightOperand.stringValue = stack[stackTop - secondInsn.indexedLocalOffset].stringValue;
            break;

        // Type 10 looks up the script and field by name on every execution through
        // ScriptManager.findScript and findField.
        case 10: {
            int scriptIdx = ScriptManager.findScript(secondInsn.className);
            int fieldIdx = ScriptManager.scripts[scriptIdx].findField(secondInsn.memberName);
            rightOperand.kind = ScriptManager.scripts[scriptIdx].fields[fieldIdx].kind;
            rightOperand.intValue = ScriptManager.scripts[scriptIdx].fields[fieldIdx].intValue;
            rightOperand.altIntValue = ScriptManager.scripts[scriptIdx].fields[fieldIdx].altIntValue;
            rightOperand.stringValue = ScriptManager.scripts[scriptIdx].fields[fieldIdx].stringValue;
            break;
        }

        // Type 11 finds the script by name but takes the field index already computed at decode
        // time from an index operand.
        case 11: {
            int scriptIdx = ScriptManager.findScript(secondInsn.className);
            int fieldIdx = secondInsn.indexedFieldIndex;
            rightOperand.kind = ScriptManager.scripts[scriptIdx].fields[fieldIdx].kind;
            rightOperand.intValue = ScriptManager.scripts[scriptIdx].fields[fieldIdx].intValue;
            rightOperand.altIntValue = ScriptManager.scripts[scriptIdx].fields[fieldIdx].altIntValue;
            rightOperand.stringValue = ScriptManager.scripts[scriptIdx].fields[fieldIdx].stringValue;
            break;
        }

        case 15:
            rightOperand.kind = argSlot.kind;
            rightOperand.intValue = argSlot.intValue;
            rightOperand.altIntValue = argSlot.altIntValue;
            rightOperand.stringValue = argSlot.stringValue;
            break;

        case 16:
            rightOperand.kind = thisSlot.kind;
            rightOperand.intValue = thisSlot.intValue;
            rightOperand.altIntValue = thisSlot.altIntValue;
            rightOperand.stringValue = thisSlot.stringValue;
            break;

        case 17:
            rightOperand.kind = constSlot.kind;
            rightOperand.intValue = constSlot.intValue;
            rightOperand.altIntValue = constSlot.altIntValue;
            rightOperand.stringValue = constSlot.stringValue;
            break;

        default:
            break;
        }
    }

    /**
     * Mirrors resolveRight for firstInsn with extra cases: type 19 yields its jump target as an
     * int, which opcode 19 uses as the new pc, and types 12 and 13 leave leftOperand as it was.
     * Other unlisted types print a diagnostic and also leave it unchanged.
     */
    private void resolveLeft() {
        switch (firstInsn.type) {
        case 1:
            leftOperand.kind = 0;
            leftOperand.intValue = firstInsn.intLiteral;
            break;

        case 2:
            leftOperand.kind = 1;
            leftOperand.altIntValue = 0;
            break;

        case 3:
            leftOperand.kind = 2;
            leftOperand.stringValue = firstInsn.stringLiteral;
            break;

        case 4:
            leftOperand.kind = stack[firstInsn.stackIndex].kind;
            leftOperand.intValue = stack[firstInsn.stackIndex].intValue;
            leftOperand.altIntValue = stack[firstInsn.stackIndex].altIntValue;
            leftOperand.stringValue = stack[firstInsn.stackIndex].stringValue;
            break;

        case 5:
            leftOperand.kind = stack[firstInsn.indexedStackIndex].kind;
            leftOperand.intValue = stack[firstInsn.indexedStackIndex].intValue;
            leftOperand.altIntValue = stack[firstInsn.indexedStackIndex].altIntValue;
            leftOperand.stringValue = stack[firstInsn.indexedStackIndex].stringValue;
            break;

        case 6:
            leftOperand.kind = ScriptManager.scripts[classIndex].fields[firstInsn.fieldIndex].kind;
            leftOperand.intValue = ScriptManager.scripts[classIndex].fields[firstInsn.fieldIndex].intValue;
            leftOperand.altIntValue = ScriptManager.scripts[classIndex].fields[firstInsn.fieldIndex].altIntValue;
            leftOperand.stringValue = ScriptManager.scripts[classIndex].fields[firstInsn.fieldIndex].stringValue;
            break;

        case 7:
            leftOperand.kind = ScriptManager.scripts[classIndex].fields[firstInsn.indexedFieldIndex].kind;
            leftOperand.intValue = ScriptManager.scripts[classIndex].fields[firstInsn.indexedFieldIndex].intValue;
            leftOperand.altIntValue = ScriptManager.scripts[classIndex].fields[firstInsn.indexedFieldIndex].altIntValue;
            leftOperand.stringValue = ScriptManager.scripts[classIndex].fields[firstInsn.indexedFieldIndex].stringValue;
            break;

        case 8:
        case 20:
            leftOperand.kind = stack[stackTop - firstInsn.localOffset].kind;
            leftOperand.intValue = stack[stackTop - firstInsn.localOffset].intValue;
            leftOperand.altIntValue = stack[stackTop - firstInsn.localOffset].altIntValue;
            leftOperand.stringValue = stack[stackTop - firstInsn.localOffset].stringValue;
            break;

        case 9:
            leftOperand.kind = stack[stackTop - firstInsn.indexedLocalOffset].kind;
            leftOperand.intValue = stack[stackTop - firstInsn.indexedLocalOffset].intValue;
            leftOperand.altIntValue = stack[stackTop - firstInsn.indexedLocalOffset].altIntValue;
            leftOperand.stringValue = stack[stackTop - firstInsn.indexedLocalOffset].stringValue;
            break;

        case 10: {
            int scriptIdx = ScriptManager.findScript(firstInsn.className);
            int fieldIdx = ScriptManager.scripts[scriptIdx].findField(firstInsn.memberName);
            leftOperand.kind = ScriptManager.scripts[scriptIdx].fields[fieldIdx].kind;
            leftOperand.intValue = ScriptManager.scripts[scriptIdx].fields[fieldIdx].intValue;
            leftOperand.altIntValue = ScriptManager.scripts[scriptIdx].fields[fieldIdx].altIntValue;
            leftOperand.stringValue = ScriptManager.scripts[scriptIdx].fields[fieldIdx].stringValue;
            break;
        }

        case 11: {
            int scriptIdx = ScriptManager.findScript(firstInsn.className);
            int fieldIdx = firstInsn.indexedFieldIndex;
            leftOperand.kind = ScriptManager.scripts[scriptIdx].fields[fieldIdx].kind;
            leftOperand.intValue = ScriptManager.scripts[scriptIdx].fields[fieldIdx].intValue;
            leftOperand.altIntValue = ScriptManager.scripts[scriptIdx].fields[fieldIdx].altIntValue;
            leftOperand.stringValue = ScriptManager.scripts[scriptIdx].fields[fieldIdx].stringValue;
            break;
        }

        case 12:
        case 13:
            break;

        case 15:
            leftOperand.kind = argSlot.kind;
            leftOperand.intValue = argSlot.intValue;
            leftOperand.altIntValue = argSlot.altIntValue;
            leftOperand.stringValue = argSlot.stringValue;
            break;

        case 16:
            leftOperand.kind = thisSlot.kind;
            leftOperand.intValue = thisSlot.intValue;
            leftOperand.altIntValue = thisSlot.altIntValue;
            leftOperand.stringValue = thisSlot.stringValue;
            break;

        case 17:
            leftOperand.kind = constSlot.kind;
            leftOperand.intValue = constSlot.intValue;
            leftOperand.altIntValue = constSlot.altIntValue;
            leftOperand.stringValue = constSlot.stringValue;
            break;

        case 19:
            leftOperand.kind = 0;
            leftOperand.intValue = firstInsn.jumpTarget;
            break;

        default:
            System.out.println((new StringBuilder()).append("createVarFirst()").append(firstInsn.type).toString());
            break;
        }
    }

    /**
     * Writes rightOperand into the destination named by firstInsn. Only addressable types have a
     * case; literals 1, 2 and 3 and call or jump targets fall to the default, print a diagnostic
     * and store nothing.
     */
    private void storeResult() {
        switch (firstInsn.type) {
        case 4: // '\004'
            stack[firstInsn.stackIndex].kind = rightOperand.kind;
            stack[firstInsn.stackIndex].intValue = rightOperand.intValue;
            stack[firstInsn.stackIndex].altIntValue = rightOperand.altIntValue;
            stack[firstInsn.stackIndex].stringValue = rightOperand.stringValue;
            break;

        case 5: // '\005'
            stack[firstInsn.indexedStackIndex].kind = rightOperand.kind;
            stack[firstInsn.indexedStackIndex].intValue = rightOperand.intValue;
            stack[firstInsn.indexedStackIndex].altIntValue = rightOperand.altIntValue;
            stack[firstInsn.indexedStackIndex].stringValue = rightOperand.stringValue;
            break;

        case 6: // '\006'
            ScriptManager.scripts[classIndex].fields[firstInsn.fieldIndex].kind = rightOperand.kind;
            ScriptManager.scripts[classIndex].fields[firstInsn.fieldIndex].intValue = rightOperand.intValue;
            ScriptManager.scripts[classIndex].fields[firstInsn.fieldIndex].altIntValue = rightOperand.altIntValue;
            ScriptManager.scripts[classIndex].fields[firstInsn.fieldIndex].stringValue = rightOperand.stringValue;
            break;

        case 7: // '\007'
            ScriptManager.scripts[classIndex].fields[firstInsn.indexedFieldIndex].kind = rightOperand.kind;
            ScriptManager.scripts[classIndex].fields[firstInsn.indexedFieldIndex].intValue = rightOperand.intValue;
            ScriptManager.scripts[classIndex].fields[firstInsn.indexedFieldIndex].altIntValue = rightOperand.altIntValue;
            ScriptManager.scripts[classIndex].fields[firstInsn.indexedFieldIndex].stringValue = rightOperand.stringValue;
            break;

        case 8: // '\b'
        case 20: // '\024'
            stack[stackTop - firstInsn.localOffset].kind = rightOperand.kind;
            stack[stackTop - firstInsn.localOffset].intValue = rightOperand.intValue;
            stack[stackTop - firstInsn.localOffset].altIntValue = rightOperand.altIntValue;
            stack[stackTop - firstInsn.localOffset].stringValue = rightOperand.stringValue;
            break;

        case 9: // '\t'
            stack[stackTop - firstInsn.indexedLocalOffset].kind = rightOperand.kind;
            stack[stackTop - firstInsn.indexedLocalOffset].intValue = rightOperand.intValue;
            stack[stackTop - firstInsn.indexedLocalOffset].altIntValue = rightOperand.altIntValue;
            stack[stackTop - firstInsn.indexedLocalOffset].stringValue = rightOperand.stringValue;
            break;

        case 10: // '\n'
            // Field names are resolved again on each store, as in resolveRight.
            int i = ScriptManager.findScript(firstInsn.className);
            int k = ScriptManager.scripts[i].findField(firstInsn.memberName);
            ScriptManager.scripts[i].fields[k].kind = rightOperand.kind;
            ScriptManager.scripts[i].fields[k].intValue = rightOperand.intValue;
            ScriptManager.scripts[i].fields[k].altIntValue = rightOperand.altIntValue;
            ScriptManager.scripts[i].fields[k].stringValue = rightOperand.stringValue;
            break;

        case 11: // '\013'
            int j = ScriptManager.findScript(firstInsn.className);
            int l = firstInsn.indexedFieldIndex;
            ScriptManager.scripts[j].fields[l].kind = rightOperand.kind;
            ScriptManager.scripts[j].fields[l].intValue = rightOperand.intValue;
            ScriptManager.scripts[j].fields[l].altIntValue = rightOperand.altIntValue;
            ScriptManager.scripts[j].fields[l].stringValue = rightOperand.stringValue;
            break;

        case 16: // '\020'
            thisSlot.kind = rightOperand.kind;
            thisSlot.intValue = rightOperand.intValue;
            thisSlot.altIntValue = rightOperand.altIntValue;
            thisSlot.stringValue = rightOperand.stringValue;
            break;

        case 15: // '\017'
            argSlot.kind = rightOperand.kind;
            argSlot.intValue = rightOperand.intValue;
            argSlot.altIntValue = rightOperand.altIntValue;
            argSlot.stringValue = rightOperand.stringValue;
            break;

        case 17: // '\021'
            constSlot.kind = rightOperand.kind;
            constSlot.intValue = rightOperand.intValue;
            constSlot.altIntValue = rightOperand.altIntValue;
            constSlot.stringValue = rightOperand.stringValue;
            break;

        default:
            System.out.println((new StringBuilder()).append("moveVarSecondToVarFirst()").append(firstInsn.type).toString());
            break;
        }
    }

    /**
     * Reads one operand type byte and its payload into firstInsn; the bytes consumed differ per
     * type and must match the encoding exactly, since the next operand is read from where this one
     * stops. Types 2, 15, 16 and 17 carry no payload, most others one 4-byte int, and the indexed
     * types add an index operand read by readOperandValue.
     */
    private void decodeFirst() {
        firstInsn.type = readByte();
        switch (firstInsn.type) {
        case 3: // '\003'
            int i = readInt();
            // String literals and event names index the names table of currentClass, the script
            // that owns the running code.
            firstInsn.stringLiteral = ScriptManager.scripts[currentClass].names[i];
            break;

        case 18: // '\022'
            int j = readInt();
            firstInsn.eventName = ScriptManager.scripts[currentClass].names[j];
            break;

        case 8: // '\b'
        case 20: // '\024'
            firstInsn.localOffset = readInt();
            break;

        case 4: // '\004'
            firstInsn.stackIndex = readInt();
            break;

        case 1: // '\001'
            firstInsn.intLiteral = readInt();
            break;

        case 6: // '\006'
            firstInsn.fieldIndex = readInt();
            break;

        case 10: // '\n'
            int k = readInt();
            // Type 10 reads a class index into the strings table, skips one byte, then reads a
            // member index into names: nine payload bytes in all.
            firstInsn.className = ScriptManager.scripts[currentClass].strings[k];
            readByte();
            int l = readInt();
            firstInsn.memberName = ScriptManager.scripts[currentClass].names[l];
            break;

        case 5: // '\005'
            firstInsn.indexedStackIndex = readInt();
            // Indexed types add a run-time index to the encoded base. Example: base 10 followed by
            // index operand type 1 with value 3 gives stack slot 13.
            firstInsn.indexedStackIndex += readOperandValue();
            break;

        case 7: // '\007'
            firstInsn.indexedFieldIndex = readInt();
            firstInsn.indexedFieldIndex += readOperandValue();
            break;

        case 9: // '\t'
            firstInsn.indexedLocalOffset = readInt();
            firstInsn.indexedLocalOffset += readOperandValue();
            break;

        case 11: // '\013'
            // Type 11 takes its class name from names, skips one byte and one int, and uses the
            // index operand alone as the field index.
            int idx = readInt();
            firstInsn.className = ScriptManager.scripts[currentClass].names[idx];
            readByte();
            readInt();
            firstInsn.indexedFieldIndex = readOperandValue();
            break;

        case 2: // '\002'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
            break;

        case 12: // '\f'
            firstInsn.callTarget = readInt();
            break;

        case 19: // '\023'
            firstInsn.jumpTarget = readInt();
            break;

        default:
            System.out.println("OPFIRST TYPE UNKONW");
            break;
        }
    }

    /**
     * Decodes into secondInsn exactly as decodeFirst does. When ScriptGameCanvas.checkTamper0()
     * returns true nothing is read, so codePos stays at this operand and secondInsn keeps its
     * earlier values.
     */
    private void decodeSecond() {
        if (ScriptGameCanvas.checkTamper0()) return;
        secondInsn.type = readByte();
        switch (secondInsn.type) {
        case 3: // '\003'
            int i = readInt();
            secondInsn.stringLiteral = ScriptManager.scripts[currentClass].names[i];
            break;

        case 18: // '\022'
            int j = readInt();
            secondInsn.eventName = ScriptManager.scripts[currentClass].names[j];
            break;

        case 8: // '\b'
        case 20: // '\024'
            secondInsn.localOffset = readInt();
            break;

        case 4: // '\004'
            secondInsn.stackIndex = readInt();
            break;

        case 1: // '\001'
            secondInsn.intLiteral = readInt();
            break;

        case 6: // '\006'
            secondInsn.fieldIndex = readInt();
            break;

        case 10: // '\n'
            int k = readInt();
            secondInsn.className = ScriptManager.scripts[currentClass].strings[k];
            readByte();
            int l = readInt();
            secondInsn.memberName = ScriptManager.scripts[currentClass].names[l];
            break;

        case 5: // '\005'
            secondInsn.indexedStackIndex = readInt();
            secondInsn.indexedStackIndex += readOperandValue();
            break;

        case 7: // '\007'
            secondInsn.indexedFieldIndex = readInt();
            secondInsn.indexedFieldIndex += readOperandValue();
            break;

        case 9: // '\t'
            secondInsn.indexedLocalOffset = readInt();
            secondInsn.indexedLocalOffset += readOperandValue();
            break;

        case 11: // '\013'
            int idx = readInt();
            secondInsn.className = ScriptManager.scripts[currentClass].names[idx];
            readByte();
            readInt();
            secondInsn.indexedFieldIndex = readOperandValue();
            break;

        case 2: // '\002'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
            break;

        case 12: // '\f'
            secondInsn.callTarget = readInt();
            break;

        case 19: // '\023'
            secondInsn.jumpTarget = readInt();
            break;

        default:
            System.out.println("OPSECOND TYPE UNKONW");
            break;
        }
    }

    /**
     * Only type 19 is decoded; the branch opcodes 20 to 25 take their target from here.
     */
    private void decodeThird() {
        thirdInsn.type = readByte();
        switch (thirdInsn.type) {
        case 19: // '\023'
            thirdInsn.jumpTarget = readInt();
            break;

        default:
            System.out.println("OPTHIRD TYPE UNKONW");
            break;
        }
    }

    // Reads an operand and returns its integer value, or -1 for an unsupported operand type.
    private int readOperandValue() {
        // Types 15, 16 and 17 read no payload; every other type consumes a 4-byte int even when
        // the result is -1, so the read position stays aligned. Type 8 reads the local at stackTop
        // minus the value.
        int i;
        byte operandType = readByte();
        if (operandType == 15) {
            i = argSlot.intValue;
        } else if (operandType == 16) {
            i = thisSlot.intValue;
        } else if (operandType == 17) {
            i = constSlot.intValue;
        } else {
            int j = readInt();
            if (operandType == 1) {
                i = j;
            } else if (operandType == 4) {
                i = stack[j].intValue;
            } else if (operandType == 6) {
                i = ScriptManager.scripts[classIndex].fields[j].intValue;
            } else if (operandType == 8) {
                i = stack[stackTop - j].intValue;
            } else {
                i = -1;
            }
        }
        return i;
    }

    // Pops the current frame and resumes the caller after its call instruction.
    private void returnFromCall() {
        // Worked trace: a call instruction at pc 7 was saved as 7; here pc becomes 8, opcode 29
        // subtracts one and the loop adds one, so execution resumes at 8.
        callDepth--;
        // Returning from the outermost frame ends the run with state 3, pc and codeLength 0 and
        // stackTop 3; this path returns before the wake-up check below.
        if (callDepth < 1) {
            state = 3;
            pc = 0;
            codeLength = 0;
            stackTop = 3;
            return;
        }
        // Dropping the locals first puts the three saved slots back on top, in the order written
        // by callMethod or opcode 38.
        stackTop = stackTop - frameSize;
        int i = stack[stackTop].intValue;
        int j = stack[stackTop - 1].intValue;
        int k = stack[stackTop - 2].intValue;
        stackTop -= 3;
        currentMethod = ScriptManager.scripts[i].methods[j];
        frameSize = currentMethod.index;
        currentClass = i;
        methodIndex = j;
        pc = k;
        pc++;
        codeLength = ScriptManager.scripts[i].methods[j].code.length;
        state = 2;
        // A thread blocked in invoke(..., true) is woken here. Because this is checked on every
        // return, any return with the flag set clears it and notifies, not only the one ending the
        // awaited call.
        if (wakeOnReturn)
            synchronized (lock) {
                wakeOnReturn = false;
                lock.notifyAll();
            }
    }

    /**
     * Returns a fresh copy of the top entry, so callers may change it freely. An empty Vector
     * makes elementAt(-1) throw ArrayIndexOutOfBoundsException.
     */
    private CachedValue popTemp() {
        int i = tempStack.size() - 1;
        CachedValue top = (CachedValue)tempStack.elementAt(i);
        tempStack.removeElementAt(i);
        CachedValue copy = new CachedValue();
        copy.kind = top.kind;
        copy.intValue = top.intValue;
        copy.altIntValue = top.altIntValue;
        copy.stringValue = top.stringValue;
        return copy;
    }

    public final int getTag() {
        return tag;
    }

    public final void setTag(int i) {
        tag = i;
    }

    /**
     * Once stackTop exceeds 20, the current frame's locals and its three saved slots are dropped
     * before invoking. Example: stackTop 24 with frameSize 4 becomes 17.
     */
    public final void call(String functionName) {
        if (stackTop > 20) {
            stackTop -= frameSize;
            stackTop -= 3;
        }
        invoke(functionName, false);
    }

    /**
     * Searches only the classIndex script for the first method whose name equals functionName; an
     * unknown name returns without effect. The method is entered here but runs on later execute()
     * calls. When ScriptGameCanvas.checkTamper1() returns true nothing happens.
     */
    public final void invoke(String functionName, boolean wait) {
        if (ScriptGameCanvas.checkTamper1()) return;
        int methodCount = ScriptManager.scripts[classIndex].methods.length;
        int index = 0;
        do {
            if (index >= methodCount) {
                index = -1;
                break;
            }
            if (ScriptManager.scripts[classIndex].methods[index].name.equals(functionName))
                break;
            index++;
        } while (true);
        if (index == -1)
            return;
        // Set before the call, so a return that comes before the wait below is not missed.
        if (wait)
            wakeOnReturn = true;
        callMethod(index);
        // When the flag is set, the calling thread blocks on lock until returnFromCall clears it.
        // Another thread must therefore be driving execute(), or this wait never ends. An
        // interrupt is printed and the caller continues.
        if (wait) {
            // Records where the awaited method starts before the caller blocks.
            waitClass = currentClass;
            waitMethod = methodIndex;
            waitPc = pc;
            synchronized (lock) {
                try {
                    while (wakeOnReturn) {
                        lock.wait();
                    }
                }
                catch (InterruptedException interruptedexception) {
                    interruptedexception.printStackTrace();
                }
            }
        }
    }

    /**
     * Clearing the flag stops execute() before its next instruction; state and pc are kept, so
     * setting it again continues from the same place.
     */
    public final void setRunning(boolean flag) {
        running = flag;
    }

    /**
     * Each call handles one state. In state 1 it only checks the timer, so the instructions after
     * a pause run on the next call. In state 2 it runs instructions until running is cleared or
     * state changes. Example: sleepStart 1000 and sleepTime 500 switch to state 2 only once the
     * clock reads 1501 or later.
     */
    public final void execute() {
        switch (state) {
        case 1: // '\001'
            if (ScriptGameCanvas.currentTimeMillis() - sleepStart > sleepTime) {
                state = 2;
            }
            break;

        case 2: // '\002'
            yielded = false;
            while (running && state == 2)
                if (pc < codeLength) {
                    int i = pc;
                    // Each instruction is its own byte array, so codePos restarts at 0 and
                    // decoding cannot run into the next instruction.
                    code = currentMethod.code[i];
                    codePos = 0;
                    byte opcode = readByte();
                    switch (opcode) {
                    case 0: // '\0'
                        // Move: only the source is resolved; the first operand is the destination
                        // and its current value is not needed.
                        decodeFirst();
                        decodeSecond();
                        resolveRight();
                        storeResult();
                        break;

                    case 1: // '\001'
                        decodeFirst();
                        decodeSecond();
                        resolveLeft();
                        resolveRight();
                        // If either side is a string, the rendered texts are joined in
                        // left-then-right order into rightOperand.stringValue; otherwise the ints
                        // are added with Java's wrap-around on overflow.
                        if (leftOperand.kind == 2)
                            rightOperand.stringValue = (new StringBuilder()).append(leftOperand.render()).append(rightOperand.render()).toString();
                        else
                        if (rightOperand.kind == 2)
                            rightOperand.stringValue = (new StringBuilder()).append(leftOperand.render()).append(rightOperand.render()).toString();
                        else
                            rightOperand.intValue += leftOperand.intValue;
                        storeResult();
                        break;

                    case 2: // '\002'
                        decodeFirst();
                        decodeSecond();
                        resolveLeft();
                        resolveRight();
                        rightOperand.intValue = leftOperand.intValue - rightOperand.intValue;
                        storeResult();
                        break;

                    case 3: // '\003'
                        decodeFirst();
                        decodeSecond();
                        resolveLeft();
                        resolveRight();
                        // Multiplication. A zero divisor in opcodes 4 and 5 throws
                        // ArithmeticException out of execute().
                        rightOperand.intValue = leftOperand.intValue * rightOperand.intValue;
                        storeResult();
                        break;

                    case 4: // '\004'
                        decodeFirst();
                        decodeSecond();
                        resolveLeft();
                        resolveRight();
                        // Java int division truncates toward zero: -7 / 2 gives -3 and -7 % 2
                        // gives -1; Integer.MIN_VALUE / -1 wraps to Integer.MIN_VALUE.
                        rightOperand.intValue = leftOperand.intValue / rightOperand.intValue;
                        storeResult();
                        break;

                    case 5: // '\005'
                        decodeFirst();
                        decodeSecond();
                        resolveLeft();
                        resolveRight();
                        rightOperand.intValue = leftOperand.intValue % rightOperand.intValue;
                        storeResult();
                        break;

                    case 7: // '\007'
                        decodeFirst();
                        // Unary opcodes point secondInsn at firstInsn so resolveRight reads the
                        // first operand, then give secondInsn a new object; without that reset the
                        // next decodeSecond would overwrite the first operand's descriptor.
                        secondInsn = firstInsn;
                        resolveRight();
                        secondInsn = new OperandSlot(this);
                        rightOperand.intValue = ~rightOperand.intValue;
                        storeResult();
                        break;

                    case 8: // '\b'
                        decodeFirst();
                        secondInsn = firstInsn;
                        resolveRight();
                        secondInsn = new OperandSlot(this);
                        // Example: a local holding 5 is read, becomes 6 in rightOperand and is
                        // stored back through the same operand.
                        rightOperand.intValue++;
                        storeResult();
                        break;

                    case 9: // '\t'
                        decodeFirst();
                        secondInsn = firstInsn;
                        resolveRight();
                        secondInsn = new OperandSlot(this);
                        rightOperand.intValue--;
                        storeResult();
                        break;

                    case 10: // '\n'
                        decodeFirst();
                        decodeSecond();
                        resolveLeft();
                        resolveRight();
                        rightOperand.intValue = leftOperand.intValue & rightOperand.intValue;
                        storeResult();
                        break;

                    case 11: // '\013'
                        decodeFirst();
                        decodeSecond();
                        resolveLeft();
                        resolveRight();
                        rightOperand.intValue = leftOperand.intValue | rightOperand.intValue;
                        storeResult();
                        break;

                    case 12: // '\f'
                        decodeFirst();
                        decodeSecond();
                        resolveLeft();
                        resolveRight();
                        rightOperand.intValue = leftOperand.intValue ^ rightOperand.intValue;
                        storeResult();
                        break;

                    case 13: // '\r'
                        decodeFirst();
                        secondInsn = firstInsn;
                        resolveRight();
                        secondInsn = new OperandSlot(this);
                        rightOperand.intValue = ~rightOperand.intValue;
                        storeResult();
                        break;

                    case 14: // '\016'
                        decodeFirst();
                        decodeSecond();
                        resolveLeft();
                        resolveRight();
                        // Java uses only the low five bits of the shift count, so 1 << 33 gives 2;
                        // >> keeps the sign, so -8 >> 1 gives -4.
                        rightOperand.intValue = leftOperand.intValue << rightOperand.intValue;
                        storeResult();
                        break;

                    case 15: // '\017'
                        decodeFirst();
                        decodeSecond();
                        resolveLeft();
                        resolveRight();
                        rightOperand.intValue = leftOperand.intValue >> rightOperand.intValue;
                        storeResult();
                        break;

                    case 19: // '\023'
                        decodeFirst();
                        resolveLeft();
                        // Stores target minus one; the increment at the end of the loop brings pc
                        // to the target.
                        pc = leftOperand.intValue;
                        pc--;
                        break;

                    case 29: // '\035'
                        returnFromCall();
                        // Balances the loop's increment so pc ends at the value returnFromCall
                        // set.
                        pc--;
                        break;

                    case 27: // '\033'
                        decodeFirst();
                        // Pops the newest value pushed by opcode 26 into the first operand's
                        // destination.
                        rightOperand = popTemp();
                        storeResult();
                        break;

                    case 26: // '\032'
                        decodeFirst();
                        resolveLeft();
                        // A copy is pushed because leftOperand is overwritten by the next
                        // instruction.
                        CachedValue source = leftOperand;
                        CachedValue copy = new CachedValue();
                        copy.kind = source.kind;
                        copy.intValue = source.intValue;
                        copy.altIntValue = source.altIntValue;
                        copy.stringValue = source.stringValue;
                        tempStack.addElement(copy);
                        break;

                    case 28: // '\034'
                        decodeFirst();
                        // Calls a method of the classIndex script by index; the decrement makes
                        // the loop's increment start the callee at instruction 0.
                        callMethod(firstInsn.callTarget);
                        pc--;
                        break;

                    case 38: // '&'
                        decodeFirst();
                        String targetClass = firstInsn.className;
                        String targetMethod = firstInsn.memberName;
                        // Inline form of callMethod for a method of another script found by name;
                        // the saved pc is this instruction's, so returnFromCall resumes after it.
                        // classIndex is not changed, so field operand types 6 and 7 inside the
                        // callee still address the classIndex script.
                        if (callDepth > 0) {
                            stackTop = stackTop + 3;
                            stack[stackTop].intValue = currentClass;
                            stack[stackTop - 1].intValue = methodIndex;
                            stack[stackTop - 2].intValue = pc;
                        }
                        int scriptIdx = ScriptManager.findScript(targetClass);
                        int methodIdx = ScriptManager.scripts[scriptIdx].findMethod(targetMethod);
                        currentMethod = ScriptManager.scripts[scriptIdx].methods[methodIdx];
                        stackTop = stackTop + currentMethod.index;
                        currentClass = scriptIdx;
                        frameSize = currentMethod.index;
                        callDepth++;
                        currentClass = scriptIdx;
                        methodIndex = methodIdx;
                        pc = 0;
                        codeLength = ScriptManager.scripts[scriptIdx].methods[methodIdx].code.length;
                        state = 2;
                        pc--;
                        break;

                    case 30: // '\036'
                        decodeFirst();
                        // Names without an underscore go to the host listener; otherwise they
                        // split at the first underscore, so "a_b_c" gives prefix "a" and suffix
                        // "b_c" for ScriptManager.dispatchEvent.
                        int sep = firstInsn.eventName.indexOf("_");
                        if (sep == -1)
                            host.handleEvent(this, firstInsn.eventName);
                        else {
                            String prefix = firstInsn.eventName.substring(0, sep);
                            String suffix = firstInsn.eventName.substring(sep + 1, firstInsn.eventName.length());
                            ScriptManager.getInstance().dispatchEvent(this, prefix, suffix);
                        }
                        break;

                    case 20: // '\024'
                        decodeFirst();
                        decodeSecond();
                        decodeThird();
                        resolveLeft();
                        resolveRight();
                        // Branches compare only intValue, whatever the kind. When taken, pc
                        // becomes target minus one; otherwise execution falls through to the next
                        // instruction.
                        if (leftOperand.intValue == rightOperand.intValue) {
                            pc = thirdInsn.jumpTarget;
                            pc--;
                        }
                        break;

                    case 22: // '\026'
                        decodeFirst();
                        decodeSecond();
                        decodeThird();
                        resolveLeft();
                        resolveRight();
                        if (leftOperand.intValue > rightOperand.intValue) {
                            pc = thirdInsn.jumpTarget;
                            pc--;
                        }
                        break;

                    case 23: // '\027'
                        decodeFirst();
                        decodeSecond();
                        decodeThird();
                        resolveLeft();
                        resolveRight();
                        if (leftOperand.intValue < rightOperand.intValue) {
                            pc = thirdInsn.jumpTarget;
                            pc--;
                        }
                        break;

                    case 21: // '\025'
                        decodeFirst();
                        decodeSecond();
                        decodeThird();
                        resolveLeft();
                        resolveRight();
                        if (leftOperand.intValue != rightOperand.intValue) {
                            pc = thirdInsn.jumpTarget;
                            pc--;
                        }
                        break;

                    case 25: // '\031'
                        decodeFirst();
                        decodeSecond();
                        decodeThird();
                        resolveLeft();
                        resolveRight();
                        if (leftOperand.intValue <= rightOperand.intValue) {
                            pc = thirdInsn.jumpTarget;
                            pc--;
                        }
                        break;

                    case 24: // '\030'
                        decodeFirst();
                        decodeSecond();
                        decodeThird();
                        resolveLeft();
                        resolveRight();
                        if (leftOperand.intValue >= rightOperand.intValue) {
                            pc = thirdInsn.jumpTarget;
                            pc--;
                        }
                        break;

                    case 31: // '\037'
                        decodeFirst();
                        resolveLeft();
                        // State 1 ends this execute() loop, but pc still advances, so the
                        // instruction after the pause runs once state returns to 2.
                        int delay = leftOperand.intValue;
                        state = 1;
                        sleepStart = ScriptGameCanvas.currentTimeMillis();
                        sleepTime = delay;
                        break;

                    case 6: // '\006'
                    case 16: // '\020'
                    case 17: // '\021'
                    case 18: // '\022'
                    // These opcodes do nothing beyond advancing pc.
                    case 32: // ' '
                        break;

                    default:
                        // Unknown opcodes print a fixed message and are skipped; execution
                        // continues with the next instruction.
                        System.out.println("\u6CA1\u6709\u6B64\u547D\u4EE4");
                        break;
                    }
                    pc++;
                } else {
                    // Ends the run with state 3; unlike opcode 29 this neither unwinds frames nor
                    // decrements callDepth.
                    state = 3;
                }
            break;

        default:
            break;
        }
    }

    /**
     * Sets constSlot as an int for scripts that read operand type 17.
     */
    public final void setIntConstant(int i) {
        constSlot.kind = 0;
        constSlot.intValue = i;
    }

    /**
     * Booleans are stored as ints, true as 1 and false as 0, matching the non-zero test in
     * popBoolean.
     */
    public final void setBoolConstant(boolean flag) {
        constSlot.kind = 0;
        if (flag)
            constSlot.intValue = 1;
        else
            constSlot.intValue = 0;
    }

    /**
     * Allocates a new stack of stackSize (100) slots, discarding earlier values, and leaves the
     * runner idle with no frames; stackTop, pc and tempStack keep their values.
     */
    public final void initialize() {
        stack = new CachedValue[stackSize];
        for (int i = 0; i < stackSize; i++)
            stack[i] = new CachedValue();

        state = 3;
        callDepth = 0;
        running = true;
    }

    /**
     * Pops the newest opcode 26 value and returns its intValue, whatever its kind.
     */
    public final int popInt() {
        rightOperand = popTemp();
        return rightOperand.intValue;
    }

    /**
     * Any non-zero intValue counts as true; when ScriptGameCanvas.checkTamper1() returns true it
     * returns false without popping.
     */
    public final boolean popBoolean() {
        if (ScriptGameCanvas.checkTamper1()) return false;
        rightOperand = popTemp();
        return rightOperand.intValue != 0;
    }

    /**
     * Converts by kind: kind 0 turns intValue into decimal text, so 42 becomes "42"; kind 1 does
     * the same with altIntValue; other kinds return stringValue as stored.
     */
    public final String popString() {
        rightOperand = popTemp();
        if (rightOperand.kind == 0)
            rightOperand.stringValue = (new StringBuilder()).append(rightOperand.intValue).append("").toString();
        else
        if (rightOperand.kind == 1)
            rightOperand.stringValue = (new StringBuilder()).append(rightOperand.altIntValue).append("").toString();
        return rightOperand.stringValue;
    }
}
