/**
 * Holds one sprite's animation and movement state and steps it one tick per call. requestSequence
 * chooses which frame sequence plays by priority, startSequence restarts the countdown of
 * remaining frames, and advanceFrame picks the current frame from the frames table and moves the
 * sprite while sequence 1 plays. loadFrameSet must run first, because frames is null until it
 * assigns a table from LookupTables.
 */
public class Animator
{
    
    public boolean leftEnabled = true, rightEnabled = true, upEnabled = true, downEnabled = true;
    
    public byte type;
    
    public boolean active;
    
    public boolean finished;
    
    public boolean shown;
    
    public boolean flipped;
    
    public boolean chasing;
    
    public byte action;
    
    public byte frameSet;
    
    public byte direction;
    
    public byte speed;
    
    public int scrollX;
    public int scrollY;
    
    public int posX;
    public int posY;

    public byte frameTimer;
    public byte frameDelay;
    
    public byte sequenceIndex;
    public byte frameIndex;
    
    public byte cooldown;
    
    public short startPosY;
    public short startPosX;
    public short boundPosY;
    public short boundPosX;
    
    public byte roll;
    
    public byte collisionSizeX;
    public byte footprintSizeY;
    public byte footprintSizeX;
    public int frameWidth;
    
    public byte energy;
    public byte maxEnergy;
    
    public byte countdown;
    
    public byte blinkTimer;
    
    public byte deathTimer;
    public byte collisionSizeY;
    
    public byte currentFrame;
    public byte remainingFrames;
    
    public byte frameHeight;
    
    public byte drawOffsetX;
    
    public byte drawOffsetY;
        
    /**
     * Indexed by sequence number, so sequence 2 or 4 (30) outranks sequence 3 (20), which outranks
     * sequence 0 (10).
     */
    public byte[] sequencePriorities = new byte[]
    {
        10, 0, 30, 20, 30
    };
    
    public byte[][][] frames;
    
    // A higher-priority sequence interrupts the current one; otherwise it starts once the current one has run out
    public void requestSequence(int sequence)
    {
        // For example, sequence 2 (30) cuts into sequence 0 (10), but sequence 4 (30) does not cut
        // into sequence 2 (30) because equal priority is not higher, so it waits until
        // remainingFrames reaches 0.
        if(sequencePriorities[sequence] > sequencePriorities[sequenceIndex])
        {
            startSequence(sequence);
        }
        else if(remainingFrames <= 0)
        {
            startSequence(sequence);
        }

        // Runs on every request, so one call per tick both chooses and plays the sequence.
        advanceFrame();
    }
    
    public void startSequence(int sequence)
    {
        sequenceIndex = (byte)sequence;
        remainingFrames = (byte)frames[frameSet][sequenceIndex].length;
        frameIndex = 0;
    }
    
    public void advanceFrame()
    {
        // A new frame is read only when the timer wraps to 0, so with frameDelay 3 each frame is
        // held for three calls.
        if(frameTimer == 0)
        {
            if(remainingFrames >= 1)
            {
                remainingFrames--;
            }

            // Counts up from the remaining-frames countdown: with 4 frames, remaining 3 gives
            // index 0 and remaining 0 gives index 3, which then repeats because the count stops at
            // 0.
            frameIndex = (byte)(frames[frameSet][sequenceIndex].length - remainingFrames - 1);
            currentFrame = frames[frameSet][sequenceIndex][frameIndex];
        }

        frameTimer++;
        if(frameTimer >= frameDelay)
        {
            frameTimer = 0;
        }

        // Only sequence 1 moves the sprite; directions 0 to 3 are left, right, up and down, and
        // each can be blocked by its flag.
        if(sequenceIndex == 1)
        {
            switch(direction)
            {
                case 0:
                    if(leftEnabled)
                    {
                        posX -= speed;
                    }
                    break;
                case 1:
                    if(rightEnabled)
                    {
                        posX += speed;
                    }
                    break;
                case 2:
                    if(upEnabled)
                    {
                        posY -= speed;
                    }
                    break;
                case 3:
                    if(downEnabled)
                    {
                        posY += speed;
                    }
                    break;
            }
        }
    }

    public void loadFrameSet(int frameSet)
    {
        frameTimer = 0;
        frames = LookupTables.frameSequences[frameSet];
        active = true;
        finished = false;
        shown = true;
    }
}
