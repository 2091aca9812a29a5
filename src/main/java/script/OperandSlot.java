package script;

/**
 * One decoded operand of the instruction being executed: its type byte and the payload that type
 * carries.
 */
final class OperandSlot {
    /**
     * The type byte decides which of the fields below carry this operand's payload.
     */
    int type;
    int intLiteral;
    int stackIndex;
    int indexedStackIndex;
    int fieldIndex;
    int indexedFieldIndex;
    int localOffset;
    int indexedLocalOffset;
    int callTarget;
    int jumpTarget;
    String stringLiteral;
    String className;
    String memberName;
    String eventName;

    OperandSlot(ScriptRunner runner) {
    }
}
