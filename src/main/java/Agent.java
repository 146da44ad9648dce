public final class Agent implements Rankable
{
    public final int slot;

    public final Vector2 position = new Vector2();
    public int heading;
    public final Vector2 velocity = new Vector2();
    public int lastCellX = -1;
    public int lastCellY = -1;
    public boolean inContact = false;
    public int nearDist = 0;
    public int targetIndex = -1;
    public int tier = 0;
    public int prevIndex = -1;
    public int stepCount = 0;
    public boolean moving = false;
    public int pitch = 0;
    public int score = 0;
    public int phase = 0;
    public int sortKey = -1;
    public transient int flagsA = 0;
    public transient int flagsB = 0;
    public int age = 0;
    public final Vector2 trail = new Vector2();
    public int level = 0;
    private int hitCooldown = 0;
    private boolean leftTurn = true;
    public int rate;
    private int baseSpeed;
    private int speedNow;
    private int turnStep;
    private int driftGain;
    private int maxLevel;
    private int levelCap;
    private int floorLevel;
    private int ceilLevel;
    private int weight;
    private int nearLimit;
    private int farLimit;
    private int farLimitInv;
    private int damping = 327680;
    private int damp;
    private int gripLow = 58982;
    public int gripHigh = 62259;
    private int steer;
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
            angleTable[i] = new Vector2(
                    FixedMath.mulFix(98304, FixedMath.sin(i)),
                    FixedMath.mulFix(98304, FixedMath.cos(i)));
        }
    }

    public Agent(int slot)
    {
        this.slot = slot;
        setRange(65536, 4);
    }

    public final Agent loadParams(int rate, byte[] params)
    {
        this.rate = rate;
        baseSpeed = (params[0] & 0xff) << 12;
        turnStep = (params[1] & 0xff) << 12;
        driftGain = (params[2] & 0xff) << 12;
        weight = params[3];
        maxLevel = (params[4] & 0xff) << 12;
        floorLevel = params[5] << 12;
        ceilLevel = (params[6] & 0xff) << 12;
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

        if (distance > nearLimit)
        {
            delta.setDifference(target, position);
            delta.set(delta.x, -delta.y);

            int angle = (delta.manhattanLength() - (heading >> 16) - 64) & 0xff;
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
        if (position.sameAs(velocity))
        {
            hitCooldown = 8;
            leftTurn = !leftTurn;
        }

        if (hitCooldown > 0)
        {
            hitCooldown--;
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

        speedNow = baseSpeed;
        levelCap = maxLevel;
        damp = damping;
        turnDir = (right ? 1 : 0) - (left ? 1 : 0);

        switch (mode)
        {
        case 1:
            speedNow = baseSpeed * 2;
            levelCap = 0x80000;
            break;
        case 2:
            forward = false;
            break;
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

        steer = (forward ? 1 : 0) - (backward ? 1 : 0);

        if (turnDir != 0 && mode != 1 && tier <= 1)
        {
            if (level > ceilLevel)
            {
                level = FixedMath.divFix(level, turnStep);
            }
            else
            {
                level += steer * baseSpeed;
                level = FixedMath.min(
                        FixedMath.max(level, floorLevel), ceilLevel);
            }
        }
        else
        {
            level += steer * speedNow;
            level = FixedMath.min(
                    FixedMath.max(level, floorLevel), levelCap);
        }

        int cosH = FixedMath.cos(heading >> 16);
        int sinH = FixedMath.sin(heading >> 16);

        trail.x += FixedMath.divFix(
                FixedMath.mulFix(cosH, level) - trail.x, damp);
        trail.y += FixedMath.divFix(
                FixedMath.mulFix(sinH, level) - trail.y, damp);

        if (turnDir != 0)
        {
            if (tier > 1)
            {
                heading += turnDir * (FixedMath.mulFix(driftGain, level) >> 1);
            }
            else
            {
                heading += turnDir * FixedMath.mulFix(driftGain, level);
            }
        }

        if (tier < 2)
            level = FixedMath.mulFix(level, gripLow);
        else
            level = FixedMath.mulFix(level, gripHigh);

        if (FixedMath.abs(level) < baseSpeed / 2)
        {
            level = 0;
        }

        velocity.copyFrom(position);
        position.x += trail.x >> 3;
        position.y += trail.y >> 3;
    }

    public final void setMode(int mode, int modeTime, int param)
    {
        this.mode = mode;
        this.modeTimer = modeTime;
        this.modeLatch = 0;
        this.modeParam = param;
    }

    public final int writeState(byte[] output, int offset)
    {
        ByteCodec.writeShort(output, offset, position.x >> 8);
        offset += 2;
        ByteCodec.writeShort(output, offset, position.y >> 8);
        offset += 2;
        output[offset++] = (byte)(heading >> 16);
        output[offset++] = (byte)((phase << 4) | (pitch & 0xf));
        output[offset++] = (byte)((tier << 4) | (flagsA & 0xf));
        output[offset++] = (byte)((level >> 16 << 4) | (flagsB & 0xf));
        return offset;
    }

    public final int readState(byte[] input, int offset)
    {
        position.x = ByteCodec.readShort(input, offset) << 8;
        offset += 2;
        position.y = ByteCodec.readShort(input, offset) << 8;
        offset += 2;
        heading = (input[offset++] & 0xff) << 16;
        phase = (input[offset] & 0xf0) >> 4;
        pitch = input[offset++] & 0xf;
        tier = (input[offset] & 0xf0) >> 4;
        flagsA = input[offset++] & 0xf;
        flagsB = input[offset] & 0xf;
        level = (input[offset++] >> 4) << 16;
        return offset;
    }

    public final void reset(Vector2 start, int heading,
            int nearDist, int phase)
    {
        resetTo(start);
        this.heading = heading;
        this.nearDist = nearDist;
        this.phase = phase;
        targetIndex = -1;
        tier = 0;
        prevIndex = -1;
        moving = false;
        pitch = 0;
        score = 0;
        sortKey = -1;
        flagsA = 0;
        flagsB = 0;
        age = 0;
        level = 0;
        hitCooldown = 0;
        leftTurn = false;
        mode = 0;
        modeTimer = 0;
        modeLatch = 0;
        modeParam = 0;
    }

    public final void resetTo(Vector2 start)
    {
        position.copyFrom(start);
        velocity.copyFrom(start);
        velocity.translate(1, 1);
        trail.set(0, 0);
        lastCellX = -1;
        lastCellY = -1;
        stepCount = 0;
    }

    public final void setDamping(int damping, int gripLow)
    {
        this.damping = damping;
        this.gripLow = gripLow;
    }

    public final boolean interact(Agent other)
    {
        int distance;
        delta.setDifference(position, other.position);
        distance = FixedMath.octagonalDistance(0, 0, delta.x, delta.y);

        if (distance >= (3 << 15))
            return false;

        if (distance > 0)
        {
            delta.divideBy(distance);
            int dot = trail.dot(delta) - other.trail.dot(delta);
            if (dot <= 0)
            {
                delta.scaleBy((dot * 3) / (weight + other.weight));
                trail.subtract(other.weight * delta.x, other.weight * delta.y);
                other.trail.translate(weight * delta.x, weight * delta.y);
            }
        }

        delta.setDifference(position, other.position);
        position.setSum(other.position, angleTable[delta.manhattanLength() & 0xff]);
        return true;
    }

    public final boolean push(Vector2 target, int weight)
    {
        int distance;
        delta.setDifference(position, target);
        distance = FixedMath.octagonalDistance(0, 0, delta.x, delta.y);

        if (distance >= (3 << 15))
            return false;

        if (weight > 0)
        {
            if (distance > 0)
            {
                delta.divideBy(distance);
                int dot = trail.dot(delta);
                if (dot <= 0)
                {
                    delta.scaleBy((dot * 3) / (weight + this.weight));
                    trail.subtract(weight * delta.x, weight * delta.y);
                }
            }

            delta.setDifference(position, target);
            position.setSum(target, angleTable[delta.manhattanLength() & 0xff]);
        }

        return true;
    }

    public final int rank(Object other)
    {
        Agent agent = (Agent)other;
        if (agent.sortKey >= 0)
        {
            if (sortKey >= 0)
                return sortKey - agent.sortKey;
            return 1;
        }
        if (sortKey >= 0)
            return -1;
        return agent.score - score;
    }
}
