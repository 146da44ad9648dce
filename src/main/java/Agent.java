/**
 * Simulates one racer in fixed-point arithmetic and packs it for transfer. update acts as a
 * driver: it compares the target's direction with the heading and then calls step once, or drives
 * in reverse while recovering from a stall. step turns throttle, steering and any timed mode into
 * speed, blends velocity toward the heading, turns, and then moves the position. interact and push
 * resolve contacts by trading velocity by weight and placing this agent on a ring around the other
 * body. writeState and readState pack the agent into 8 bytes, and rank orders agents for sorting.
 * The tuning fields are zero until loadParams runs.
 */
public final class Agent implements Rankable
{
    public final int slot;

    public final Vector2 position = new Vector2();
    public int heading;
    public final Vector2 previousPosition = new Vector2();
    public int lastCellX = -1;
    public int lastCellY = -1;
    public boolean onScreen = false;
    public int lane = 0;
    public int targetIndex = -1;
    public int airTime = 0;
    public int lastSector = -1;
    public int stepCount = 0;
    public boolean lapArmed = false;
    public int laps = 0;
    public int score = 0;
    public int place = 0;
    /**
     * A negative value means not finished. rank treats any value of zero or more as a finishing
     * position, with lower values first.
     */
    public int finishPlace = -1;
    public transient int eventFlags = 0;
    public transient int overlayType = 0;
    public int collected = 0;
    public final Vector2 velocity = new Vector2();
    public int speed = 0;
    private int stuckTimer = 0;
    private boolean leftTurn = true;
    public int spriteId;
    private int acceleration;
    private int currentAcceleration;
    private int turnStep;
    private int driftGain;
    private int maxSpeed;
    private int speedCap;
    private int minSpeed;
    private int maxTurnSpeed;
    private int weight;
    private int nearLimit;
    private int farLimit;
    /**
     * Holds 256 - farLimit, the bound that update uses for the left half of the circle. setRange
     * keeps it in step with farLimit.
     */
    private int farLimitInv;
    private int damping = 327680;
    private int damp;
    private int gripLow = 58982;
    public int gripHigh = 62259;
    private int throttle;
    private int turnDir;
    private final Vector2 delta = new Vector2();
    private int mode = 0;
    private int modeTimer = 0;
    private int modeLatch = 0;
    public int modeParam = 0;
    private static final Vector2[] angleTable = new Vector2[256];

    static
    {
        for (int i = 0; i < 256; i++)
        {
            // Each entry is a direction at one of 256 heading steps, scaled by 98304. That is the
            // same value as the 3 << 15 contact distance in interact and push, so a colliding
            // agent is placed on that ring.
            angleTable[i] = new Vector2(
                    FixedMath.mulFix(98304, FixedMath.sin(i)),
                    FixedMath.mulFix(98304, FixedMath.cos(i)));
        }
    }

    public Agent(int slot)
    {
        this.slot = slot;
        // By default a target within 65536 gives no steering, and there is a dead zone of 4
        // heading steps on either side of straight ahead.
        setRange(65536, 4);
    }

    public final Agent loadParams(int spriteId, byte[] params)
    {
        this.spriteId = spriteId;
        // Each parameter byte is multiplied by 4096 (<< 12). Most are masked to 0..255.
        acceleration = (params[0] & 0xff) << 12;
        turnStep = (params[1] & 0xff) << 12;
        driftGain = (params[2] & 0xff) << 12;
        weight = params[3];
        maxSpeed = (params[4] & 0xff) << 12;
        // minSpeed and weight keep the byte's sign. A negative minSpeed lets speed clamp below
        // zero, so the agent can reverse.
        minSpeed = params[5] << 12;
        maxTurnSpeed = (params[6] & 0xff) << 12;
        return this;
    }

    public final void setRange(int near, int far)
    {
        nearLimit = near;
        farLimit = far;
        farLimitInv = 256 - far;
    }

    public final void update(Vector2 target, int distance)
    {
        boolean left = false;
        boolean right = false;

        // When the target is within nearLimit, both flags stay false and the agent drives
        // straight.
        if (distance > nearLimit)
        {
            delta.setDifference(target, position);
            // y is negated before angle(), and the - 64 below shifts the result by a quarter of
            // the 256-step circle, so the relative angle is measured against the heading.
            delta.set(delta.x, -delta.y);

            // Example with farLimit 4, so farLimitInv is 252: 5..127 steers right, 128..251 steers
            // left, and 0..4 or 252..255 goes straight. A target angle of 100 with heading step 10
            // gives (100 - 10 - 64) & 0xff = 26, so it steers right.
            int angle = (delta.angle() - (heading >> 16) - 64) & 0xff;
            if (angle < 128)
            {
                if (angle > farLimit)
                    right = true;
            }
            else if (angle < farLimitInv)
            {
                left = true;
            }
        }

        // Not moved since the last step: back up and turn for a few steps
        if (position.sameAs(previousPosition))
        {
            // A stall starts eight reverse steps, and the turn side alternates with each new
            // stall.
            stuckTimer = 8;
            leftTurn = !leftTurn;
        }

        if (stuckTimer > 0)
        {
            stuckTimer--;
            // On the leftTurn pass the wanted steering is swapped, and with no steering a fixed
            // turn is used, so backing out still rotates the agent.
            if (leftTurn)
            {
                if (!left && !right)
                    step(false, true, true, false);
                else
                    step(false, true, right, left);
            }
            else if (!left && !right)
            {
                step(false, true, false, true);
            }
            else
            {
                step(false, true, left, right);
            }
        }
        else
        {
            step(true, false, left, right);
        }
    }

    public final void step(boolean forward, boolean backward,
            boolean left, boolean right)
    {
        // A mode ends when its timer reaches zero. A mode set with time 0 is never cleared here.
        if (modeTimer > 0)
        {
            modeTimer--;
            if (modeTimer == 0)
            {
                mode = 0;
                modeLatch = 0;
                modeParam = 0;
            }
        }

        // The base tuning is reloaded every tick, so a mode's overrides never outlast the mode.
        currentAcceleration = acceleration;
        speedCap = maxSpeed;
        damp = damping;
        turnDir = (right ? 1 : 0) - (left ? 1 : 0);

        switch (mode)
        {
        // Mode 1 doubles acceleration, caps speed at 0x80000 and skips the turning slowdown below.
        case 1:
            currentAcceleration = acceleration * 2;
            speedCap = 0x80000;
            break;
        case 2:
            forward = false;
            break;
        // Mode 3 uses a very large damp, so velocity barely follows the heading. It latches the
        // first nonzero turn at double value: a left press gives turnDir -2 for the rest of the
        // mode, whatever is pressed later.
        case 3:
            damp = 0x2000000;
            if (modeLatch != 0)
            {
                turnDir = modeLatch;
            }
            else if (turnDir != 0)
            {
                modeLatch = turnDir * 2;
            }
            break;
        }

        throttle = (forward ? 1 : 0) - (backward ? 1 : 0);

        // When turning on the ground (airTime 0 or 1) outside mode 1, speed above maxTurnSpeed is
        // divided by turnStep. At or below it, speed is held within [minSpeed, maxTurnSpeed].
        if (turnDir != 0 && mode != 1 && airTime <= 1)
        {
            if (speed > maxTurnSpeed)
            {
                speed = FixedMath.divFix(speed, turnStep);
            }
            else
            {
                speed += throttle * acceleration;
                speed = FixedMath.min(
                        FixedMath.max(speed, minSpeed), maxTurnSpeed);
            }
        }
        else
        {
            speed += throttle * currentAcceleration;
            speed = FixedMath.min(
                    FixedMath.max(speed, minSpeed), speedCap);
        }

        int cosH = FixedMath.cos(heading >> 16);
        int sinH = FixedMath.sin(heading >> 16);

        // Velocity closes part of the gap to the heading direction times speed, so a turn bends
        // the path gradually.
        velocity.x += FixedMath.divFix(
                FixedMath.mulFix(cosH, speed) - velocity.x, damp);
        velocity.y += FixedMath.divFix(
                FixedMath.mulFix(sinH, speed) - velocity.y, damp);

        if (turnDir != 0)
        {
            // Above airTime 1 the agent counts as airborne and turns at half rate.
            if (airTime > 1)
            {
                heading += turnDir * (FixedMath.mulFix(driftGain, speed) >> 1);
            }
            else
            {
                heading += turnDir * FixedMath.mulFix(driftGain, speed);
            }
        }

        // Speed decays every step by the grip factor. Without throttle it falls under half the
        // acceleration and is zeroed.
        if (airTime < 2)
            speed = FixedMath.mulFix(speed, gripLow);
        else
            speed = FixedMath.mulFix(speed, gripHigh);

        if (FixedMath.abs(speed) < acceleration / 2)
        {
            speed = 0;
        }

        // update compares this saved position with the new one to detect a stall.
        previousPosition.copyFrom(position);
        position.x += velocity.x >> 3;
        position.y += velocity.y >> 3;
    }

    public final void setMode(int mode, int modeTime, int param)
    {
        this.mode = mode;
        this.modeTimer = modeTime;
        this.modeLatch = 0;
        this.modeParam = param;
    }

    /**
     * Packs 8 bytes: x and y without their low 8 bits, the heading step, then three bytes of two
     * 4-bit fields each. place, laps, airTime, eventFlags and overlayType survive only in 0..15.
     * Returns the offset after the record.
     */
    public final int writeState(byte[] output, int offset)
    {
        ByteCodec.writeShort(output, offset, position.x >> 8);
        offset += 2;
        ByteCodec.writeShort(output, offset, position.y >> 8);
        offset += 2;
        output[offset++] = (byte)(heading >> 16);
        output[offset++] = (byte)((place << 4) | (laps & 0xf));
        output[offset++] = (byte)((airTime << 4) | (eventFlags & 0xf));
        output[offset++] = (byte)((speed >> 16 << 4) | (overlayType & 0xf));
        return offset;
    }

    public final int readState(byte[] input, int offset)
    {
        // Bits dropped by writeState (the low bits of position, heading and speed) read back as
        // zero.
        position.x = ByteCodec.readShort(input, offset) << 8;
        offset += 2;
        position.y = ByteCodec.readShort(input, offset) << 8;
        offset += 2;
        heading = (input[offset++] & 0xff) << 16;
        place = (input[offset] & 0xf0) >> 4;
        laps = input[offset++] & 0xf;
        airTime = (input[offset] & 0xf0) >> 4;
        eventFlags = input[offset++] & 0xf;
        overlayType = input[offset] & 0xf;
        // The signed byte shift sign-extends, so a high nibble of 8..15 reads back as -8..-1.
        speed = (input[offset++] >> 4) << 16;
        return offset;
    }

    /**
     * Clears race progress, modes and stall recovery. Tuning from loadParams, setRange and
     * setDamping is kept.
     */
    public final void reset(Vector2 start, int heading,
            int lane, int place)
    {
        resetTo(start);
        this.heading = heading;
        this.lane = lane;
        this.place = place;
        targetIndex = -1;
        airTime = 0;
        lastSector = -1;
        lapArmed = false;
        laps = 0;
        score = 0;
        finishPlace = -1;
        eventFlags = 0;
        overlayType = 0;
        collected = 0;
        speed = 0;
        stuckTimer = 0;
        leftTurn = false;
        mode = 0;
        modeTimer = 0;
        modeLatch = 0;
        modeParam = 0;
    }

    public final void resetTo(Vector2 start)
    {
        position.copyFrom(start);
        previousPosition.copyFrom(start);
        // The offset makes the first update after a reset not count as a stall.
        previousPosition.translate(1, 1);
        velocity.set(0, 0);
        lastCellX = -1;
        lastCellY = -1;
        stepCount = 0;
    }

    public final void setDamping(int damping, int gripLow)
    {
        this.damping = damping;
        this.gripLow = gripLow;
    }

    /**
     * Returns false when out of contact. If the two are closing, each one's velocity changes in
     * proportion to the other's weight. Afterwards only this agent is moved onto the contact ring.
     */
    public final boolean interact(Agent other)
    {
        int distance;
        delta.setDifference(position, other.position);
        distance = FixedMath.octagonalDistance(0, 0, delta.x, delta.y);

        if (distance >= (3 << 15))
            return false;

        // Coincident positions skip the impulse, because there is no direction to divide by.
        if (distance > 0)
        {
            delta.divideBy(distance);
            int dot = velocity.dot(delta) - other.velocity.dot(delta);
            // A relative speed of zero or less along the separating direction means closing.
            // Agents already separating get only the position correction.
            if (dot <= 0)
            {
                // Example: weights 2 and 6 give this agent 6/8 of the exchange and the other agent
                // 2/8.
                delta.scaleBy((dot * 3) / (weight + other.weight));
                velocity.subtract(other.weight * delta.x, other.weight * delta.y);
                other.velocity.translate(weight * delta.x, weight * delta.y);
            }
        }

        // The offset is recomputed because delta was normalized and scaled above.
        delta.setDifference(position, other.position);
        position.setSum(other.position, angleTable[delta.angle() & 0xff]);
        return true;
    }

    public final boolean push(Vector2 target, int weight)
    {
        int distance;
        delta.setDifference(position, target);
        distance = FixedMath.octagonalDistance(0, 0, delta.x, delta.y);

        if (distance >= (3 << 15))
            return false;

        // A weight of zero or less still reports contact but changes nothing.
        if (weight > 0)
        {
            if (distance > 0)
            {
                delta.divideBy(distance);
                int dot = velocity.dot(delta);
                if (dot <= 0)
                {
                    delta.scaleBy((dot * 3) / (weight + this.weight));
                    velocity.subtract(weight * delta.x, weight * delta.y);
                }
            }

            delta.setDifference(position, target);
            position.setSum(target, angleTable[delta.angle() & 0xff]);
        }

        return true;
    }

    /**
     * A negative result puts this agent first. Finished agents come before unfinished ones,
     * finished agents sort by lower finishPlace, and the rest by higher score. Example: scores 10
     * and 30 give 30 - 10 = 20, so this 10-point agent sorts after.
     */
    public final int rank(Object other)
    {
        Agent agent = (Agent)other;
        if (agent.finishPlace >= 0)
        {
            if (finishPlace >= 0)
                return finishPlace - agent.finishPlace;
            return 1;
        }
        if (finishPlace >= 0)
            return -1;
        return agent.score - score;
    }
}
