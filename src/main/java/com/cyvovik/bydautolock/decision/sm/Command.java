/*
 * Describes commands as plain value objects. Each subclass fixes its Kind in its constructor and
 * carries only the data it needs, such as a timer kind and delay, a lock state with its time, or a
 * door origin and generation. toString, equals and hashCode in the base class branch on the
 * runtime subclass. A subclass whose fields are not added to all three branches has those fields
 * left out of printing, comparison and hashing.
 */
package com.cyvovik.bydautolock.decision.sm;

/** Command emitted by the state machine; executed elsewhere. */
public abstract class Command {

    /**
     * Each subclass shown here passes one fixed Kind, one per constant, so kind and runtime class
     * correspond one to one.
     */
    public enum Kind {
        LOCK, UNLOCK,
        CLIMATE_ON, CLIMATE_OFF,
        NOTIFY, PERSIST_BELIEF,
        SCHEDULE_TIMER, CANCEL_TIMER,
        /** Drop queued door commands of the cancelled generation before they are executed. */
        CANCEL_DOOR_COMMAND
    }

    /**
     * Who issued a door command. SYSTEM is used when no origin is given.
     */
    public enum DoorOrigin { SYSTEM, AUTO_APPROACH, USER }

    public enum TimerKind { LENS, SUSTAINED_FAR, OFF_CANCEL }

    public final Kind kind;

    protected Command(Kind kind) { this.kind = kind; }

    public static final class Lock extends Command {
        public final DoorOrigin origin;
        /** Door generation the command was issued at; matched by CancelDoorCommand. */
        public final long generation;
        /**
         * The no-argument form issues a SYSTEM lock at generation 0.
         */
        public Lock() { this(DoorOrigin.SYSTEM, 0L); }
        public Lock(DoorOrigin origin, long generation) {
            super(Kind.LOCK);
            // A null origin becomes SYSTEM, so origin is never null. For example, new Lock(null,
            // 7) prints as origin=SYSTEM,gen=7.
            this.origin = origin != null ? origin : DoorOrigin.SYSTEM;
            this.generation = generation;
        }
    }

    public static final class Unlock extends Command {
        public final DoorOrigin origin;
        /** Door generation the command was issued at; matched by CancelDoorCommand. */
        public final long generation;
        public Unlock() { this(DoorOrigin.SYSTEM, 0L); }
        public Unlock(DoorOrigin origin, long generation) {
            super(Kind.UNLOCK);
            this.origin = origin != null ? origin : DoorOrigin.SYSTEM;
            this.generation = generation;
        }
    }

    public static final class CancelDoorCommand extends Command {
        public final long generation;
        public final DoorOrigin origin;
        public CancelDoorCommand(long generation, DoorOrigin origin) {
            super(Kind.CANCEL_DOOR_COMMAND);
            this.generation = generation;
            // Mapping null to SYSTEM here keeps the origin.hashCode call in hashCode from
            // throwing.
            this.origin = origin != null ? origin : DoorOrigin.SYSTEM;
        }
    }

    public static final class ClimateOn extends Command {
        public ClimateOn() { super(Kind.CLIMATE_ON); }
    }

    public static final class ClimateOff extends Command {
        public ClimateOff() { super(Kind.CLIMATE_OFF); }
    }

    public static final class ScheduleTimer extends Command {
        public final TimerKind timerKind;
        public final long delayMs;
        public ScheduleTimer(TimerKind timerKind, long delayMs) {
            super(Kind.SCHEDULE_TIMER);
            this.timerKind = timerKind;
            this.delayMs = delayMs;
        }
    }

    public static final class CancelTimer extends Command {
        public final TimerKind timerKind;
        public CancelTimer(TimerKind timerKind) {
            super(Kind.CANCEL_TIMER);
            this.timerKind = timerKind;
        }
    }

    public static final class Notify extends Command {
        public final NotifyKind notifyKind;
        public Notify(NotifyKind notifyKind) {
            super(Kind.NOTIFY);
            this.notifyKind = notifyKind;
        }
    }

    public enum NotifyKind {
        OPEN_WARNING, UNCONFIRMED, ENGINE_OFF_PROMPT, REMINDER, SUCCESS
    }

    public static final class PersistBelief extends Command {
        public final boolean locked;
        /** Confirmation timestamp in ms. */
        public final long ms;
        public PersistBelief(boolean locked, long ms) {
            super(Kind.PERSIST_BELIEF);
            this.locked = locked;
            this.ms = ms;
        }
    }

    /**
     * A detail in parentheses is added only for subclasses with fields. ClimateOn prints just
     * Command.CLIMATE_ON, while a LENS timer of 30000 ms prints
     * Command.SCHEDULE_TIMER(LENS,delay=30000).
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("Command.").append(kind);
        if (this instanceof Notify) b.append('(').append(((Notify) this).notifyKind).append(')');
        else if (this instanceof PersistBelief) {
            PersistBelief pb = (PersistBelief) this;
            b.append("(locked=").append(pb.locked).append(",ms=").append(pb.ms).append(')');
        } else if (this instanceof ScheduleTimer) {
            ScheduleTimer st = (ScheduleTimer) this;
            b.append('(').append(st.timerKind).append(",delay=").append(st.delayMs).append(')');
        } else if (this instanceof CancelTimer) b.append('(').append(((CancelTimer) this).timerKind).append(')');
        else if (this instanceof Lock) {
            Lock l = (Lock) this;
            b.append("(origin=").append(l.origin).append(",gen=").append(l.generation).append(')');
        }
        else if (this instanceof Unlock) {
            Unlock u = (Unlock) this;
            b.append("(origin=").append(u.origin).append(",gen=").append(u.generation).append(')');
        }
        else if (this instanceof CancelDoorCommand) {
            CancelDoorCommand c = (CancelDoorCommand) this;
            b.append("(origin=").append(c.origin).append(",gen=").append(c.generation).append(')');
        }
        return b.toString();
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing runtime classes first means the object passed in has the same subclass as
        // this, so none of the casts below can throw ClassCastException.
        if (o == null || getClass() != o.getClass()) return false;
        Command that = (Command) o;
        if (kind != that.kind) return false;
        if (this instanceof Notify) return ((Notify) this).notifyKind == ((Notify) that).notifyKind;
        if (this instanceof PersistBelief)
            return ((PersistBelief) this).locked == ((PersistBelief) that).locked
                    && ((PersistBelief) this).ms == ((PersistBelief) that).ms;
        if (this instanceof ScheduleTimer)
            return ((ScheduleTimer) this).timerKind == ((ScheduleTimer) that).timerKind
                    && ((ScheduleTimer) this).delayMs == ((ScheduleTimer) that).delayMs;
        if (this instanceof CancelTimer)
            return ((CancelTimer) this).timerKind == ((CancelTimer) that).timerKind;
        if (this instanceof CancelDoorCommand)
            return ((CancelDoorCommand) this).generation == ((CancelDoorCommand) that).generation
                    && ((CancelDoorCommand) this).origin == ((CancelDoorCommand) that).origin;
        // Lock, Unlock, ClimateOn and ClimateOff reach this line, where equal kinds alone make
        // them equal. Two Lock commands with different origins or generations therefore compare
        // equal.
        return true;
    }

    /**
     * Starts from kind and mixes in the same fields that equals compares, each with a
     * multiply-by-31 step, so equal commands hash alike. Lock and Unlock hash by kind alone.
     */
    @Override public int hashCode() {
        int h = kind.hashCode();
        if (this instanceof Notify) h = h * 31 + ((Notify) this).notifyKind.hashCode();
        else if (this instanceof PersistBelief) {
            h = h * 31 + (((PersistBelief) this).locked ? 1 : 0);
            // Folds the 64-bit ms into 32 bits by XORing its high half into the low half. For
            // example, ms = 2^32 + 5 gives 1 ^ 5 = 4 after the int cast.
            h = h * 31 + (int) (((PersistBelief) this).ms ^ (((PersistBelief) this).ms >>> 32));
        } else if (this instanceof ScheduleTimer) {
            h = h * 31 + ((ScheduleTimer) this).timerKind.hashCode();
            h = h * 31 + (int) (((ScheduleTimer) this).delayMs ^ (((ScheduleTimer) this).delayMs >>> 32));
        } else if (this instanceof CancelTimer) h = h * 31 + ((CancelTimer) this).timerKind.hashCode();
        else if (this instanceof CancelDoorCommand) {
            // The generation is folded into 32 bits by the same XOR of its high and low halves,
            // then origin is mixed in. This matches the two fields equals compares for this
            // subclass.
            h = h * 31 + (int) (((CancelDoorCommand) this).generation
                    ^ (((CancelDoorCommand) this).generation >>> 32));
            h = h * 31 + ((CancelDoorCommand) this).origin.hashCode();
        }
        return h;
    }
}
