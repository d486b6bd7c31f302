import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

final class ScriptInterpreter extends Engine
{
    private static int currentOp;
    private static int operandMode;
    public static int objectCount;
    public static ScriptInterpreter[] objects;
    public static int activeCount;
    public static short[] orderIds;
    public static int[] sortKeys;
    private static short delayTimer;
    private static int scanIndex;
    private static int[] registers = new int[60];
    private static byte[] persistentData = new byte[Engine.saveDataSize];
    private static int stringBase = 0;
    private static int stringCount = 0;
    private boolean removed;
    private int pc;
    private int labelPc;
    private int result;
    private short frameIndex;
    private byte frameRepeat;
    private byte coordMode;
    public byte cullMargin;
    private short lastSequence;
    private int branchTarget;
    private short frameId;
    private short xPos;
    private short yPos;
    private int sortOffset;
    private short boundLeft;
    private short boundRight;
    private short boundTop;
    private short boundBottom;
    private short screenX;
    private short screenY;
    private int fixedX;
    private int fixedY;
    private short subX;
    private short subY;
    private short cellX;
    private short cellY;
    private int[] localVars = new int[Engine.localVarCount];
    private short targetIndex;
    private short selfIndex;
    private boolean flipped;
    private short offsetX;
    private short offsetY;
    private short collisionCursor;
    private byte[] stateStack;
    private int stackPointer;
    private short gridWidth;
    private short gridHeight;
    private int scratchA;
    private int scratchB;
    private int scratchC;
    private int scratchD;
    private int scratchE;
    private short pixelX;
    private short pixelY;
    private short cellIndexX = 0;
    private short cellIndexY = 0;

    ScriptInterpreter(int startPc, short index)
    {
        this.pc = startPc;
        tileWidth = (short)baseTileWidth;
        tileHeight = (short)baseTileHeight;
        this.targetIndex = -1;
        this.selfIndex = index;
        this.stateStack = new byte[100];
        this.stackPointer = 0;
    }

    private static void quickSort(int low, int high)
    {
        int i = low;
        int j = high;
        int pivot = sortKeys[(low + high) / 2];
        while (i <= j)
        {
            while (sortKeys[i] < pivot) i++;
            while (sortKeys[j] > pivot) j--;
            if (i <= j)
            {
                if (sortKeys[i] != sortKeys[j])
                {
                    short tmpId = orderIds[i];
                    orderIds[i] = orderIds[j];
                    orderIds[j] = tmpId;
                    int tmpKey = sortKeys[i];
                    sortKeys[i] = sortKeys[j];
                    sortKeys[j] = tmpKey;
                }
                i++;
                j--;
            }
        }
        if (low < j) quickSort(low, j);
        if (i < high) quickSort(i, high);
    }

    public static void updateObjects()
    {
        delayTimer = 0;
        mapChanged = false;
        MainCanvas.frameCounter++;
        scanIndex = 0;
        while (scanIndex < activeCount)
        {
            update:
            {
                short id;
                if ((id = orderIds[scanIndex]) != -9999
                        && (!exclusiveMode || id == exclusiveObject))
                {
                    if (!CGame.running) return;
                    if (objects[id] != null)
                    {
                        if (objects[id].removed)
                        {
                            objects[id] = null;
                            break update;
                        }
                        byte margin;
                        if ((margin = objects[id].cullMargin) == -3)
                        {
                            if (updateAllMode == 0)
                            {
                                break update;
                            }
                            margin = -1;
                        }
                        if (margin != -1
                                && objects[id].xPos != -1
                                && objects[id].frameId != -1)
                        {
                            int shiftX = 0;
                            int shiftY = 0;
                            if (objects[id].cullMargin > 0)
                            {
                                shiftX = margin * Engine.baseTileWidth;
                                shiftY = margin * Engine.baseTileHeight;
                            }
                            // Objects well outside the visible area are not run this frame.
                            if (objects[id].boundRight < Engine.cameraX - shiftX
                                    || objects[id].boundLeft > Engine.cameraX + screenWidth + shiftX
                                    || objects[id].boundTop > Engine.cameraY + screenHeight + shiftY
                                    || objects[id].boundBottom < Engine.cameraY - shiftY)
                            {
                                break update;
                            }
                        }
                        currentObject = rootObject = id;
                        do
                        {
                            boolean finished = objects[currentObject].execute(currentObject);
                            if (!CGame.running) return;
                            if (finished)
                            {
                                objects[id] = null;
                                delayTimer = 100;
                            }
                        }
                        while (currentObject != -1);
                    }
                }
            }
            scanIndex++;
        }
        if (delayTimer > 0)
        {
            for (int index = 0; index < activeCount; index++)
            {
                int key = Integer.MAX_VALUE;
                short id;
                if ((id = orderIds[index]) >= 0
                        && objects[id] != null
                        && objects[id].selfIndex != -1)
                {
                    key = objects[id].sortOffset + objects[id].yPos;
                }
                sortKeys[index] = key;
            }
            quickSort(0, activeCount - 1);
        }
        if (!mapFrozen
                && mapChanged)
        {
            mapCacheValid = false;
            Engine.rebuildMap();
        }
        int swap = activeLayer;
        activeLayer = pendingLayer;
        pendingLayer = swap;
        Engine.refreshRange(0, 31);
        Engine.refreshRange(0, 31);
        Engine.selectLayer(pendingLayer);
    }

    private String readString()
    {
        StringBuffer buffer = new StringBuffer();
        while (code[pc] != 0)
        {
            buffer.append((char)code[pc++]);
        }
        pc++;
        return buffer.toString();
    }

    private int readOperand8()
    {
        int value = code[pc++];
        if ((operandMode & 1) != 0)
        {
            value = resolveOperand(value);
        }
        operandMode >>= 1;
        return value;
    }

    private int readOperand16()
    {
        int value = code[pc + 1] << 8 | code[pc] & 0xff;
        pc += 2;
        if ((operandMode & 1) != 0)
        {
            value = resolveOperand(value);
        }
        operandMode >>= 1;
        return value;
    }

    private int readOperand32()
    {
        int value = ((code[pc + 3] << 8 | code[pc + 2] & 0xff) << 8 | code[pc + 1] & 0xff) << 8 | code[pc] & 0xff;
        pc += 4;
        if ((operandMode & 1) != 0)
        {
            value = resolveOperand(value);
        }
        operandMode >>= 1;
        return value;
    }

    private int readOperand24()
    {
        int value = (code[pc + 2] << 8 | code[pc + 1] & 0xff) << 8 | code[pc] & 0xff;
        pc += 3;
        if ((operandMode & 1) != 0)
        {
            value = resolveOperand(value);
        }
        operandMode >>= 1;
        return value;
    }

    // Slots 0-59 and 120-127 are shared registers, 60-119 this object's locals,
    // 128 and up the locals of the current target object.
    private int resolveOperand(int raw)
    {
        int kind;
        if ((kind = raw & 255) < 60) return registers[kind];
        if (kind < 120) return localVars[kind - 60];
        if (kind < 128) return registers[(kind - 120) + 49];
        try
        {
            return objects[targetIndex].localVars[kind - 128];
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return 0;
    }

    private void storeOperand(int raw, int value)
    {
        int kind;
        if ((kind = raw & 255) < 60)
        {
            registers[kind] = value;
            return;
        }
        if (kind < 120)
        {
            localVars[kind - 60] = value;
            return;
        }
        if (kind < 128)
        {
            registers[(kind - 120) + 49] = value;
            return;
        }
        try
        {
            objects[targetIndex].localVars[kind - 128] = value;
        }
        catch (Exception ex)
        {
        }
    }

    private int computeCellIndex()
    {
        int index;
        if (coordMode == 0)
        {
            index = cellX + (cellY * mapWidth);
        }
        else
        {
            index = ((Engine.cameraX + xPos + offsetX) / Engine.baseTileWidth)
                    + (((Engine.cameraY + yPos + offsetY) / Engine.baseTileHeight) * mapWidth);
        }
        return index;
    }

    private int toFixedX(int value)
    {
        return (value * tileWidth) << 1;
    }

    private int toFixedY(int value)
    {
        return (value * tileHeight) << 1;
    }

    private int fromFixedY(int value)
    {
        return ((value >> 1) / tileHeight);
    }

    private int fromFixedX(int value)
    {
        return ((value >> 1) / tileWidth);
    }

    private void setFrame(short frame)
    {
        frameId = frame;
        boundLeft = (short)(xPos + Engine.sprites.getOffsetX(frameId));
        boundTop = (short)(yPos + Engine.sprites.getOffsetY(frameId));
        boundRight = (short)(boundLeft + Engine.sprites.getWidth(frameId));
        boundBottom = (short)(boundTop + Engine.sprites.getHeight(frameId));
    }

    private void setFrameAligned(short frame, short hAlign, short vAlign)
    {
        frameId = frame;
        int width = Engine.sprites.getWidth(frameId);
        int height = Engine.sprites.getHeight(frameId);
        int offX = Engine.sprites.getOffsetX(frameId);
        int offY = Engine.sprites.getOffsetY(frameId);
        xPos -= (short)offX;
        yPos -= (short)offY;
        if (hAlign == 1)
        {
            xPos -= (short)(width >> 1);
        }
        else if (hAlign == 2)
        {
            xPos -= (short)width;
        }
        if (vAlign == 1)
        {
            yPos -= (short)(height >> 1);
        }
        else if (vAlign == 2)
        {
            yPos -= (short)height;
        }
        boundLeft = (short)(xPos - (width >> 1));
        boundTop = (short)(yPos - (height >> 1));
        boundRight = (short)(boundLeft + Engine.sprites.getWidth(frameId));
        boundBottom = (short)(boundTop + Engine.sprites.getHeight(frameId));
    }

    private boolean isVisible()
    {
        if (!cameraReady) return false;
        if (coordMode == 0)
        {
            screenX = (short)(xPos - Engine.cameraX);
            screenY = (short)(yPos - Engine.cameraY);
            if (boundLeft > Engine.cameraX + screenWidth) return false;
            if (boundTop > Engine.cameraY + screenHeight) return false;
            if (boundLeft < Engine.cameraX && boundRight < Engine.cameraX) return false;
            if (boundTop < Engine.cameraY && boundBottom < Engine.cameraY) return false;
        }
        else
        {
            screenX = (short)(xPos + offsetX);
            screenY = (short)(yPos + offsetY);
        }
        return true;
    }

    private void draw()
    {
        if (!isVisible()) return;
        Engine.drawFrame(coordMode != 0, frameId, screenX, screenY);
        needsRepaint = true;
    }

    private void drawText(int type, int hAlign, int vAlign, int stringId, int extra)
    {
        boundLeft = boundRight = xPos;
        boundTop = boundBottom = yPos;
        if (type == 4 || type == 3)
        {
            int w = Engine.stringWidth(stringId);
            switch (hAlign)
            {
                case 0:
                    boundRight = (short)(boundRight + w);
                case 1:
                    boundLeft = (short)(boundLeft - (w >> 1));
                    boundRight = (short)(boundRight + (w >> 1));
                    break;
                case 2:
                    boundLeft = (short)(boundLeft - w);
                    break;
                default:
                    break;
            }
            int h = Engine.stringHeight(stringId);
            switch (vAlign)
            {
                case 0:
                    boundBottom = (short)(boundBottom + h);
                    boundTop = (short)(boundTop - (h >> 1));
                    boundBottom = (short)(boundBottom + (h >> 1));
                    break;
                case 1:
                    boundTop = (short)(boundTop - (h >> 1));
                    boundBottom = (short)(boundBottom + (h >> 1));
                    break;
                case 2:
                    boundTop = (short)(boundTop - h);
                    break;
                default:
                    break;
            }
        }
        if (!isVisible()) return;
        Engine.drawString(coordMode != 0, type, screenX, screenY,
                hAlign, vAlign, stringId, extra);
        needsRepaint = true;
    }

    private void drawShape(short shape, short width, short height, short hAlign, short vAlign)
    {
        short x = xPos;
        short y = yPos;
        boundLeft = boundRight = xPos;
        boundTop = boundBottom = yPos;
        if (hAlign == 1)
        {
            boundLeft = (short)(boundLeft - (width >> 1));
        }
        else if (hAlign == 2)
        {
            boundLeft = (short)(boundLeft - width);
        }
        boundRight = (short)(boundLeft + width);
        if (vAlign == 1)
        {
            boundTop = (short)(boundTop - (height >> 1));
        }
        else if (vAlign == 2)
        {
            boundTop = (short)(boundTop - height);
        }
        boundBottom = (short)(boundTop + height);
        xPos = boundLeft;
        yPos = boundTop;
        if (isVisible() || shape == 13)
        {
            xPos = x;
            yPos = y;
            Engine.fillShape(coordMode != 0, shape, screenX, screenY, width, height);
            needsRepaint = true;
            return;
        }
        xPos = x;
        yPos = y;
    }

    private void moveByFixed(int dx, int dy)
    {
        if (dx != 0) fixedX += toFixedX(dx);
        if (dy != 0) fixedY += toFixedY(dy);
        short x = xPos;
        xPos = (short)(fixedX >> 7);
        short dxPos = (short)(x - xPos);
        short y = yPos;
        yPos = (short)(fixedY >> 7);
        shiftBounds(dxPos, (short)(y - yPos));
    }

    private void addOffset(int dx, int dy)
    {
        fixedX += dx << 7;
        fixedY += dy << 7;
        xPos = (short)(xPos + dx);
        yPos = (short)(yPos + dy);
        shiftBounds(-dx, -dy);
    }

    private void shiftBounds(int dx, int dy)
    {
        boundLeft = (short)(boundLeft - dx);
        boundRight = (short)(boundRight - dx);
        boundTop = (short)(boundTop - dy);
        boundBottom = (short)(boundBottom - dy);
        subX = (short)(subX - dx);
        while (subX < 0)
        {
            subX = (short)(subX + tileWidth);
            cellX = (short)(cellX - 1);
        }
        while (subX >= tileWidth)
        {
            subX = (short)(subX - tileWidth);
            cellX = (short)(cellX + 1);
        }
        subY = (short)(subY - dy);
        while (subY < 0)
        {
            subY = (short)(subY + tileHeight);
            cellY = (short)(cellY - 1);
        }
        while (subY >= tileHeight)
        {
            subY = (short)(subY - tileHeight);
            cellY = (short)(cellY + 1);
        }
    }

    private static boolean loadGame(String name)
    {
        name = name.toLowerCase();
        loading = true;
        setProgress(0);
        setProgress(5);
        setProgress(10);
        setProgress(15);
        for (int i = 0; i < persistentData.length; i++) persistentData[i] = 0;
        String key = name;
        if (name.length() == 0)
        {
            key = new StringBuffer().append("C4M").append(0).toString();
        }
        try
        {
            byte[] bytes;
            if ((bytes = RecordCache.readRecord(key)) == null)
            {
                loading = false;
                return false;
            }
            int size = Engine.saveDataSize;
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            if (readInt(stream) != -559038737)
            {
                loading = false;
                return false;
            }
            stream.read(persistentData, 0, size);
            if (stringCount != 0)
            {
                for (int n = 0; n < stringCount; n++)
                {
                    String text = readString(stream, 2, 1);
                    Engine.setString(stringBase + n, text);
                    if (n % ((stringCount / 5) + 1) == 0)
                    {
                        setProgress(50 + n * 0 / stringCount);
                    }
                }
            }
            setProgress(80);
        }
        catch (Exception ex)
        {
            loading = false;
            return false;
        }
        setProgress(85);
        setProgress(90);
        setProgress(95);
        loading = false;
        flashActive = false;
        popupActive = false;
        fadeActive = false;
        return true;
    }

    private static boolean saveGame(String name)
    {
        name = name.toLowerCase();
        loading = true;
        setProgress(0);
        setProgress(5);
        setProgress(10);
        setProgress(15);
        String key = name;
        if (name.length() == 0)
        {
            key = new StringBuffer().append("C4M").append(0).toString();
        }
        boolean ok;
        try
        {
            int size = Engine.saveDataSize;
            int textLength = 0;
            for (int n = 0; n < stringCount; n++)
            {
                textLength += Engine.getString(stringBase + n).length();
            }
            int capacity = size + (textLength + (stringCount << 1));
            capacity = capacity + 4;
            ByteArrayOutputStream stream = new ByteArrayOutputStream(capacity);
            writeInt(stream, -559038737);
            stream.write(persistentData, 0, size);
            for (int n = 0; n < stringCount; n++)
            {
                writeString(stream, Engine.getString(stringBase + n), 2, 1);
                if (n % ((stringCount / 5) + 1) == 0)
                {
                    setProgress(50 + n * 0 / stringCount);
                }
            }
            byte[] bytes = stream.toByteArray();
            RecordCache.writeRecord(key, bytes, 0, bytes.length, true);
            ok = true;
            setProgress(80);
        }
        catch (Exception ex)
        {
            ok = false;
        }
        setProgress(85);
        setProgress(90);
        setProgress(95);
        loading = false;
        flashActive = false;
        popupActive = false;
        fadeActive = false;
        return ok;
    }

    private void centerX()
    {
        frameId = -1;
        subX = (short)(tileWidth >> 1);
        xPos = (short)(cellX * tileWidth + subX);
        fixedX = xPos << 7;
    }

    private void centerY()
    {
        frameId = -1;
        subY = (short)(tileHeight >> 1);
        yPos = (short)(cellY * tileHeight + subY);
        fixedY = yPos << 7;
    }

    // Each stack frame holds the caller id (2 bytes) and a 24-bit return address.
    private boolean popState(int objIndex)
    {
        if (rootObject != this.selfIndex)
        {
            return objects[rootObject].popState(objIndex);
        }
        this.stackPointer--;
        int returnPc = (this.stateStack[this.stackPointer--] & 255) | ((this.stateStack[this.stackPointer--] & 255) << 8)
                | ((this.stateStack[this.stackPointer--] & 255) << 16);
        int resume = (this.stateStack[this.stackPointer--] & 255) | ((this.stateStack[this.stackPointer] & 255) << 8);
        objects[objIndex].pc = returnPc & 16777215;
        if (resume == objIndex) return false;
        currentObject = resume;
        return true;
    }

    private boolean pushState(int objIndex, int value)
    {
        if (rootObject != this.selfIndex)
        {
            return objects[rootObject].pushState(objIndex, value);
        }
        this.stateStack[this.stackPointer++] = (byte)(value >> 8);
        this.stateStack[this.stackPointer++] = (byte)value;
        int returnPc = objects[objIndex].pc;
        this.stateStack[this.stackPointer++] = (byte)(returnPc >> 16);
        this.stateStack[this.stackPointer++] = (byte)(returnPc >> 8);
        this.stateStack[this.stackPointer++] = (byte)returnPc;
        objects[objIndex].pc = objects[value].branchTarget;
        if (objIndex == value) return false;
        ScriptInterpreter.currentObject = objIndex;
        return true;
    }

    private void spawnObject(int startPc, int sortValue)
    {
        this.targetIndex = -1;
        for (int n = 0; n < objectCount; n++)
        {
            if (objects[n] == null)
            {
                this.targetIndex = (short)n;
            }
        }
        if (this.targetIndex == -1)
        {
            if (objectCount >= (maxObjects - 1)) return;
            this.targetIndex = (short)objectCount;
            orderIds[this.targetIndex] = this.targetIndex;
            objectCount++;
        }
        objects[this.targetIndex] = new ScriptInterpreter(startPc, this.targetIndex);
        objects[this.targetIndex].xPos = -1;
        objects[this.targetIndex].sortOffset = sortValue;
        short newIndex = this.targetIndex;
        for (int n = 0; n < activeCount; n++)
        {
            short id;
            if ((id = orderIds[n]) == newIndex
                    || (id >= 0 && objects[id] == null))
            {
                System.arraycopy(orderIds, n + 1, orderIds, n, activeCount - n - 1);
                orderIds[--activeCount] = 0;
                if (scanIndex > n) scanIndex--;
                n--;
            }
        }
        orderIds[activeCount++] = newIndex;
    }

    private void setPosition(int x, int y, int flags)
    {
        switch (flags & 3)
        {
            case 1:
                x += screenWidth >> 1;
                break;
            case 2:
            case 3:
                x += screenWidth;
                break;
            default:
                break;
        }
        switch (flags & 12)
        {
            case 4:
                y += screenHeight >> 1;
                break;
            case 8:
            case 12:
                y += screenHeight;
                break;
            default:
                break;
        }
        if (coordMode == 0)
        {
            x += Engine.cameraX;
            y += Engine.cameraY;
        }
        int dx = x - offsetX;
        int dy = y - offsetY;
        xPos = (short)dx;
        yPos = (short)dy;
        fixedX = xPos << 7;
        fixedY = yPos << 7;
        if (tileWidth > 0 && tileHeight > 0)
        {
            cellX = (short)(xPos / tileWidth);
            cellY = (short)(yPos / tileHeight);
            subX = (short)(xPos % tileWidth);
            subY = (short)(yPos % tileHeight);
        }
    }

    private void playAnimation()
    {
        short left = 0;
        short top = 0;
        short right = 0;
        short bottom = 0;
        short startSeq = (short)readOperand8();
        short count = (short)readOperand8();
        short step = (short)readOperand8();
        int merged = 0;
        boolean reverse = false;
        int repeat;
        if ((repeat = readOperand8()) < 0)
        {
            reverse = true;
            repeat = -repeat;
        }
        if (!(startSeq == lastSequence
                && flipped == reverse
                && frameRepeat > 0))
        {
            frameRepeat = (byte)repeat;
            if (!(startSeq == lastSequence
                    && flipped == reverse))
            {
                frameIndex = (reverse ? ((short)((count - 1) * step)) : ((short)0));
            }
        }
        flipped = reverse;
        int mask = readOperand8();
        lastSequence = startSeq;
        short frame = (short)(frameIndex + startSeq);
        frameRepeat = (byte)(frameRepeat - 1);
        if (frameRepeat == 0)
        {
            if (reverse)
            {
                frameIndex -= step;
            }
            else
            {
                frameIndex += step;
            }
        }
        if (frameIndex >= count * step)
        {
            frameIndex = 0;
        }
        if (frameIndex < 0)
        {
            frameIndex = (short)((count - 1) * step);
        }
        for (int n = 0; n < step; n++)
        {
            if ((mask & 1) == 1)
            {
                setFrame(frame);
                draw();
                if (merged == 0)
                {
                    left = boundLeft;
                    right = boundRight;
                    top = boundTop;
                    bottom = boundBottom;
                    merged = 1;
                }
                else
                {
                    if (left > boundLeft) left = boundLeft;
                    if (right < boundRight) right = boundRight;
                    if (top > boundTop) top = boundTop;
                    if (bottom < boundBottom) bottom = boundBottom;
                }
            }
            frame++;
            mask >>>= 1;
        }
        boundLeft = left;
        boundRight = right;
        boundTop = top;
        boundBottom = bottom;
    }

    private boolean execute(int objectId)
    {
        try
        {
            pixelX = pixelY = 0;
            gridWidth = tileWidth;
            gridHeight = tileHeight;
            cellIndexX = cellIndexY = 0;
            currentObject = -1;
            do
            {
                if (paused)
                {
                    MainCanvas.sleepUntil = MainCanvas.tick + 2;
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch (Exception ex)
                    {
                    }
                    continue;
                }
                // The top two bits select how operands are resolved, the low six bits the opcode.
                operandMode = (currentOp = code[pc++]) & 192;
                operandMode = (operandMode >> 6);
                currentOp = currentOp & 63;
                if (operandMode == 1)
                {
                    operandMode = -1;
                }
                else if (operandMode == 2)
                {
                    operandMode = code[pc++] & 255;
                }
                switch (currentOp)
                {
                    case 0:
                        storeOperand(code[pc++],
                                                operandMode != 0
                                        ? resolveOperand(code[pc++])
                                        : code[pc++]);
                        break;
                    case 1:
                    {
                        int value = code[pc++];
                        if (operandMode != 0)
                        {
                            value = resolveOperand(value);
                        }
                        byte offset = code[pc];
                        if (result == value)
                        {
                            pc = pc + offset;
                            branchTarget = pc;
                        }
                        else
                        {
                            pc++;
                        }
                        break;
                    }
                    case 2:
                    {
                        int value = code[pc++];
                        if (operandMode != 0)
                        {
                            value = resolveOperand(value);
                        }
                        byte offset = code[pc];
                        if (result != value)
                        {
                            pc = pc + offset;
                            branchTarget = pc;
                            break;
                        }
                        pc++;
                        break;
                    }
                    case 3:
                        storeOperand(code[pc++], readOperand16());
                        break;
                    case 4:
                    {
                        int offset = code[pc] & 255;
                        if (operandMode != 0)
                        {
                            offset = -offset;
                        }
                        pc = pc + offset;
                        branchTarget = pc;
                        break;
                    }
                    case 5:
                        branchTarget = readOperand24();
                        pc = branchTarget;
                        break;
                    case 6:
                        if (resolveOperand(code[pc++])
                                            == (operandMode != 0
                                                ? resolveOperand(code[pc++])
                                                : code[pc++]))
                        {
                            result = 1;
                        }
                        else
                        {
                            result = 0;
                        }
                        break;
                    case 7:
                    {
                        branchTarget = readOperand24();
                        pushState(selfIndex, selfIndex);
                        break;
                    }
                    case 8:
                        result = code[pc++];
                        if (operandMode != 0)
                        {
                            result = resolveOperand(result);
                        }
                        break;
                    case 9:
                        moveByFixed(readOperand8(), readOperand8());
                        break;
                    case 10:
                    {
                        byte reg = code[pc++];
                        result = resolveOperand(reg)
                                + (operandMode != 0
                                   ? resolveOperand(code[pc++])
                                   : code[pc++]);
                        storeOperand(reg, result);
                        break;
                    }
                    case 11:
                    {
                        byte reg = code[pc++];
                        result = resolveOperand(reg) + 1;
                        storeOperand(reg, result);
                        break;
                    }
                    case 12:
                    {
                        byte reg = code[pc++];
                        result = resolveOperand(reg)
                                - (operandMode != 0
                                   ? resolveOperand(code[pc++])
                                   : code[pc++]);
                        storeOperand(reg, result);
                        break;
                    }
                    case 13:
                        pc = labelPc;
                        break;
                    case 14:
                        if (resolveOperand(code[pc++])
                                            < (operandMode != 0
                                               ? resolveOperand(code[pc++])
                                               : code[pc++]))
                        {
                            result = 1;
                        }
                        else
                        {
                            result = 0;
                        }
                        break;
                    case 15:
                        if (popState(this.selfIndex))
                        {
                            return false;
                        }
                        break;
                    case 16:
                        if (resolveOperand(code[pc++])
                                            > (operandMode != 0
                                               ? resolveOperand(code[pc++])
                                               : code[pc++]))
                        {
                            result = 1;
                        }
                        else
                        {
                            result = 0;
                        }
                        break;
                    case 17:
                        return false;
                    case 18:
                        setPosition(readOperand8(), readOperand8(),
                                                readOperand8() & 255);
                        break;
                    case 19:
                        branchIfFlag(false);
                        break;
                    case 20:
                    {
                        byte reg = code[pc++];
                        result = resolveOperand(reg) - 1;
                        storeOperand(reg, result);
                        break;
                    }
                    case 21:
                        storeOperand(code[pc++], result);
                        break;
                    case 22:
                        labelPc = pc;
                        break;
                    case 23:
                    {
                        byte reg = code[pc++];
                        storeOperand(reg,
                                                 resolveOperand(reg)
                                                 * (operandMode != 0
                                                    ? resolveOperand(code[pc++])
                                                    : code[pc++]));
                        break;
                    }
                    case 24:
                    {
                        byte reg = code[pc++];
                        int divisor = code[pc++];
                        if (operandMode != 0)
                        {
                            divisor = resolveOperand(divisor);
                        }
                        if (divisor != 0)
                        {
                            storeOperand(reg,
                                                         resolveOperand(reg)
                                                         / divisor);
                        }
                        break;
                    }
                    case 25:
                        setFrame((short)
                                                 (operandMode != 0
                                         ? resolveOperand(code[pc++])
                                         : code[pc++]));
                        draw();
                        break;
                    case 26:
                        setFrame((short)
                                                 (operandMode != 0
                                         ? resolveOperand(code[pc++])
                                         : code[pc++]));
                        draw();
                        return false;
                    case 27:
                    {
                        int stringId = readOperand8() - 2;
                        drawText(3, readOperand8(), readOperand8(), stringId,
                                                        -32768);
                        break;
                    }
                    case 28:
                    {
                        byte reg = code[pc++];
                        int base = readOperand24();
                        int offset = readOperand8() << 1;
                        storeOperand(reg, (code[base + offset] & 255) + (code[base + offset + 1] << 8));
                        break;
                    }
                    case 29:
                    {
                        byte reg = code[pc++];
                        int base = readOperand24();
                        int offset = readOperand8();
                        storeOperand(reg, code[base + offset]);
                        break;
                    }
                    case 30:
                    {
                        byte reg = code[pc++];
                        storeOperand(reg,
                                                 resolveOperand(reg)
                                                 << (operandMode != 0
                                                     ? resolveOperand(code[pc++])
                                                     : code[pc++]));
                        break;
                    }
                    case 31:
                    {
                        byte reg = code[pc++];
                        storeOperand(reg,
                                                 resolveOperand(reg)
                                                 >> (operandMode != 0
                                                     ? resolveOperand(code[pc++])
                                                     : code[pc++]));
                        break;
                    }
                    case 32:
                        Engine.colorRed = (short)(readOperand8() & 255);
                        Engine.colorGreen = (short)(readOperand8() & 255);
                        Engine.colorBlue = (short)(readOperand8() & 255);
                        break;
                    case 34:
                        cellX = (short)readOperand16();
                        cellY = (short)readOperand16();
                        centerX();
                        centerY();
                        break;
                    case 35:
                        setFixedPosition();
                        break;
                    case 37:
                    {
                        int value = readOperand8();
                        int low = readOperand16();
                        int high = readOperand16();
                        int start = pc;
                        if (value < low || value > high)
                        {
                            pc = start + readOperand16();
                            break;
                        }
                        pc += ((value - low) << 1) + 2;
                        pc = start + readOperand16();
                        branchTarget = pc;
                        break;
                    }
                    case 38:
                    {
                        int value = readOperand8();
                        int base = readOperand24();
                        int offset = readOperand8();
                        code[base + offset] = (byte)value;
                        break;
                    }
                    case 39:
                    {
                        int value = readOperand8();
                        int base = readOperand24();
                        int offset = readOperand8() << 1;
                        code[base + offset] = (byte)value;
                        code[base + offset + 1] = (byte)(value >> 8);
                        break;
                    }
                    case 42:
                    {
                        storeOperand(code[pc++],
                                                ((code[pc++] & 255)
                                                | ((code[pc++] & 255) << 8)
                                                | ((code[pc++] & 255) << 16)
                                                | ((code[pc++] & 255) << 24))
                                                + (pc - 1));
                        break;
                    }
                    case 43:
                        playAnimation();
                        return false;
                    case 44:
                        probeCellAttribute();
                        break;
                    case 45:
                        targetIndex = (short)resolveOperand(code[pc++]);
                        break;
                    case 46:
                        branchIfCounter(false);
                        break;
                    case 48:
                        textA = readString();
                        break;
                    case 49:
                    {
                        int flagsValue = readOperand8();
                        spawnObject(readOperand24(), flagsValue << 16);
                        delayTimer = 1000;
                        break;
                    }
                    case 50:
                        return true;
                    case 51:
                        textB = readString();
                        textPending = true;
                        break;
                    case 52:
                        MainCanvas.updateInput(false);
                        break;
                    case 54:
                        if ((textKey = readString()).equals("*"))
                        {
                            textValue = null;
                            textReady = false;
                            break;
                        }
                        textPending = true;
                        textReady = true;
                        break;
                    case 55:
                        textC = readString();
                        break;
                    case 63:
                    {
                        short sub = (short)(code[pc++] & 255);
                        currentOp = ((currentOp << 8) | sub);
                        switch (sub)
                        {
                            case 0:
                                textD = readString();
                                textPending = true;
                                break;
                            case 1:
                                setCoordMode();
                                break;
                            case 2:
                            {
                                int value = readOperand8();
                                int index = readOperand8() << 1;
                                persistentData[index++] = (byte)value;
                                persistentData[index] = (byte)(value >> 8);
                                break;
                            }
                            case 3:
                            {
                                byte reg = code[pc++];
                                int index = readOperand8() << 1;
                                storeOperand(reg,
                                                                 (persistentData[index]
                                                                 & 255) +
                                                                 (persistentData[index
                                                                                 +
                                                                                 1] <<
                                                                  8));
                                break;
                            }
                            case 4:
                                cullMargin = (byte)readOperand8();
                                break;
                            case 6:
                            {
                                byte reg = code[pc++];
                                result = ((operandMode != 0
                                           ? resolveOperand(code[pc++])
                                           : code[pc++])
                                                                                 ==
                                                                                 0 &&
                                                                                 resolveOperand(reg)
                                                                                 ==
                                                                                 0)
                                        ? 0 : 1;
                                storeOperand(reg, result);
                                break;
                            }
                            case 7:
                            {
                                byte reg = code[pc++];
                                result = resolveOperand(reg)
                                        == 0 ? 1 : 0;
                                storeOperand(reg, result);
                                break;
                            }
                            case 8:
                            {
                                byte reg = code[pc++];
                                result = ((operandMode != 0
                                           ? resolveOperand(code[pc++])
                                           : code[pc++])
                                                                                 !=
                                                                                 0 &&
                                                                                 resolveOperand(reg)
                                                                                 !=
                                                                                 0)
                                        ? 1 : 0;
                                storeOperand(reg, result);
                                break;
                            }
                            case 9:
                                storeOperand(code[pc++],
                                                                 (random.nextInt()
                                                                 & Integer.MAX_VALUE) %
                                                                 readOperand8());
                                break;
                            case 11:
                            {
                                switchScene(readOperand8());
                                return false;
                            }
                            case 13:
                            {
                                int id1 = readOperand8() - 2;
                                int id2 = readOperand8() - 2;
                                StringBuffer buffer = new StringBuffer(getString(id1));
                                String text;
                                if ((text = new String(getString(id2))) != "|")
                                {
                                    text = new StringBuffer()
                                            .append(text)
                                            .append("|")
                                            .toString();
                                }
                                buffer.append(text);
                                Engine.setString(id1, buffer.toString());
                                break;
                            }
                            case 14:
                                displayMode = (byte)(operandMode != 0
                                        ? resolveOperand(code[pc++])
                                        : code[pc++]);
                                break;
                            case 15:
                                setCursorHere();
                                break;
                            case 16:
                                textF = readString();
                                break;
                            case 18:
                            {
                                int value = readOperand8();
                                int target2 = readOperand24();
                                if (result == value)
                                {
                                    pc = target2;
                                    branchTarget = pc;
                                }
                                break;
                            }
                            case 19:
                            {
                                int value = readOperand8();
                                int target2 = readOperand24();
                                if (result != value)
                                {
                                    pc = target2;
                                    branchTarget = pc;
                                }
                                break;
                            }
                            case 20:
                            {
                                int value = readOperand8();
                                int count = readOperand16();
                                int start = pc;
                                for (int n = 0; n < count; n++)
                                {
                                    if (value == readOperand16())
                                    {
                                        pc = start + readOperand16();
                                        branchTarget = pc;
                                        break;
                                    }
                                    pc += 2;
                                }
                                break;
                            }
                            case 21:
                                storeOperand(code[pc++], readOperand32());
                                break;
                            case 22:
                            {
                                int size = code[pc++] & 255 | code[pc] << 8;
                                pc = pc + size;
                                branchTarget = pc;
                                break;
                            }
                            case 24:
                                CGame.running = false;
                                return true;
                            case 27:
                                markTargetRemoved();
                                break;
                            case 28:
                                storeOperand(code[pc++], fromFixedX(fixedX));
                                break;
                            case 29:
                                storeOperand(code[pc++], fromFixedY(fixedY));
                                break;
                            case 30:
                                currentOption = code[pc++];
                                break;
                            case 31:
                            {
                                int stringId = readOperand8() - 2;
                                int value = readOperand8();
                                drawText(4, readOperand8(),
                                                                readOperand8(),
                                                                stringId, value);
                                break;
                            }
                            case 33:
                                storeOperand(code[pc++], result = cellX);
                                break;
                            case 34:
                                storeOperand(code[pc++], result = cellY);
                                break;
                            case 36:
                                storeOperand(code[pc++], targetIndex);
                                break;
                            case 38:
                                runStorageOp();
                                break;
                            case 50:
                            {
                                int sub2 =
                                        code[pc++] & 255;
                                currentOp = ((currentOp << 8) | sub2);
                                switch (sub2)
                                {
                                    case 0:
                                        stringBase = readOperand8() - 2;
                                        stringCount = readOperand8();
                                        break;
                                }
                                break;
                            }
                            case 62:
                                placeCamera(false);
                                break;
                            case 66:
                                readTableInt();
                                break;
                            case 68:
                            {
                                byte reg = code[pc++];
                                result = (resolveOperand(reg)
                                                           & (operandMode != 0
                                                              ?
                                                              resolveOperand(code[pc++])
                                                              : code[pc++]));
                                storeOperand(reg, result);
                                break;
                            }
                            case 73:
                                delayTimer +=
                                        code[pc++] &
                                255;
                                break;
                            case 76:
                            {
                                byte reg = code[pc++];
                                storeOperand(reg,
                                                                 Math.abs(resolveOperand(reg)));
                                break;
                            }
                            case 78:
                            {
                                int value = readOperand8();
                                int cell;
                                if ((cell = computeCellIndex()) < Engine.mapSize &&
                                                                cell >= 0)
                                {
                                    if (byteTiles)
                                    {
                                        tileBytes[cell] =
                                                (byte)value;
                                    }
                                    else
                                    {
                                        tileShorts[cell] =
                                                (short)value;
                                    }
                                    mapChanged = true;
                                }
                                break;
                            }
                            case 79:
                            {
                                int id1 = readOperand8() - 2;
                                int pos = Engine.stringOffsets[id1];
                                stringChars[pos] = '|';
                                pos++;
                                if (pos < Engine.stringOffsets[id1 +
                                                                1])
                                {
                                    stringChars[pos] =
                                            '\u0000';
                                }
                                stringCache[id1] = -1;
                                break;
                            }
                            case 80:
                            {
                                int id1 = readOperand8() - 2;
                                int id2 = readOperand8() - 2;
                                int limit = Engine.stringOffsets[id2 +
                                                              1];
                                int dst = Engine.stringOffsets[id1];
                                for (int src =
                                                Engine.stringOffsets
                                        [id2];
                                                src < limit &&
                                        stringChars[src] !=
                                        0; src++)
                                {
                                    stringChars[dst] =
                                            stringChars[src];
                                    dst++;
                                }
                                if (dst < Engine.stringOffsets[id1 +
                                                               1])
                                {
                                    stringChars[dst] =
                                            '\u0000';
                                }
                                stringCache[id1] = -1;
                                break;
                            }
                            case 86:
                                sortOffset = readOperand8() <<
                                        16;
                                break;
                            case 87:
                            {
                                byte reg1 =
                                        code[pc++];
                                byte reg2 =
                                        code[pc++];
                                storeOperand(reg1, cursorX);
                                storeOperand(reg2, cursorY);
                                break;
                            }
                            case 88:
                                setCellAttribute();
                                break;
                            case 90:
                                try
                                {
                                    storeOperand(code[pc++],
                                                                     fromFixedY(objects[targetIndex].fixedY));
                                }
                                catch (Exception ex)
                                {
                                }
                                break;
                            case 91:
                                storeOperand(code[pc++], objectId);
                                break;
                            case 95:
                            {
                                byte reg1 =
                                        code[pc++];
                                byte reg2 =
                                        code[pc++];
                                storeOperand(reg1, screenWidth);
                                storeOperand(reg2, screenHeight);
                                break;
                            }
                            case 96:
                            {
                                readOperand8();
                                break;
                            }
                            case 97:
                            {
                                byte reg =
                                        code[pc++];
                                int divisor;
                                if ((divisor =
                                                         readOperand8()) != 0)
                                {
                                    storeOperand(reg,
                                                                     (resolveOperand(reg)
                                                                     % divisor));
                                }
                                break;
                            }
                            case 100:
                            {
                                int sub3 = code[pc++] & 255;
                                currentOp =
                                        ((currentOp << 8)
                                        | sub3);
                                switch (sub3)
                                {
                                    case 0:
                                        addOffset((short)readOperand16(),
                                                                          (short)readOperand16());
                                        break;
                                    case 3:
                                    {
                                        int a1 =
                                                readOperand16();
                                        int a2 =
                                                readOperand16();
                                        int a3 =
                                                readOperand16();
                                        int a4 =
                                                readOperand16();
                                        int a5 =
                                                readOperand16();
                                        int shape;
                                        if (a1 == 0) shape = 7;
                                        else shape = 6;
                                        drawShape((short)shape,
                                                                        (short)a2,
                                                                        (short)a3,
                                                                        (short)a4,
                                                                        (short)a5);
                                        break;
                                    }
                                    case 6:
                                    {
                                        int a1 =
                                                readOperand8();
                                        int a2 =
                                                readOperand8();
                                        int a3 =
                                                readOperand8();
                                        short savedX =
                                                xPos;
                                        short savedY =
                                                yPos;
                                        setFrameAligned((short)a1,
                                                                          (short)a2,
                                                                          (short)a3);
                                        draw();
                                        xPos = savedX;
                                        yPos = savedY;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 109:
                                centerY();
                                break;
                            case 118:
                                frameIndex = (short)readOperand8();
                                break;
                            case 123:
                                playAnimation();
                                break;
                            case 124:
                            {
                                Engine.setStatusText(readString());
                                break;
                            }
                            case 127:
                            {
                                int id1 = readOperand8() -
                                        2;
                                int id2 = readOperand8() -
                                        2;
                                result =
                                        getString(id1).compareTo(getString(id2));
                                break;
                            }
                            case 142:
                                handleStringOp();
                                break;
                            case 147:
                                handleQuery();
                                break;
                            case 154:
                            {
                                int x1 =
                                        toFixedX(readOperand8()) >>
                                        7;
                                int y1 =
                                        toFixedY(readOperand8()) >>
                                        7;
                                int x2 =
                                        toFixedX(readOperand8()) >>
                                        7;
                                int y2 =
                                        toFixedY(readOperand8()) >>
                                        7;
                                if (x2 < x1 || y2 < y1) break;
                                boundLeft =
                                        (short)(xPos + x1);
                                boundTop =
                                        (short)(yPos + y1);
                                boundRight =
                                        (short)(xPos + x2);
                                boundBottom =
                                        (short)(yPos + y2);
                                break;
                            }
                            case 156:
                            {
                                int leftOffset =
                                        toFixedX(readOperand8()) >>
                                        7;
                                int rightOffset =
                                        toFixedX(readOperand8()) >>
                                        7;
                                int topOffset =
                                        toFixedY(readOperand8()) >>
                                        7;
                                int bottomOffset =
                                        toFixedY(readOperand8()) >>
                                        7;
                                int left =
                                        leftOffset +
                                xPos;
                                int right =
                                        rightOffset +
                                xPos;
                                int top =
                                        topOffset +
                                yPos;
                                int bottom =
                                        bottomOffset +
                                yPos;
                                result = 0;
                                targetIndex = -1;
                                for (int n = 0; n <
                                        objectCount; n++)
                                {
                                    if (++collisionCursor >=
                                            objectCount) collisionCursor = 0;
                                    if (objects[collisionCursor] !=
                                            null && objects[collisionCursor] !=
                                            this && !objects[collisionCursor].removed && objects[collisionCursor].boundLeft <= right && objects[collisionCursor].boundRight >= left && objects[collisionCursor].boundTop <= bottom && objects[collisionCursor].boundBottom >= top)
                                    {
                                        result = 1;
                                        targetIndex = collisionCursor;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 166:
                            {
                                byte reg =
                                        code[pc++];
                                result = (resolveOperand(reg)
                                                           ^ (operandMode != 0
                                                              ?
                                                              resolveOperand(code[pc++])
                                                              : code[pc++]));
                                storeOperand(reg, result);
                                break;
                            }
                            case 167:
                                result = resolveOperand(code[pc++])
                                                           & (1 << (operandMode != 0
                                                                    ?
                                                                    resolveOperand(code[pc++])
                                                                    : code[pc++]));
                                break;
                            case 168:
                            {
                                byte reg =
                                        code[pc++];
                                int bit =
                                        readOperand8();
                                int flag;
                                if ((flag = readOperand8()) == 0)
                                {
                                    result = (resolveOperand(reg) & ~(1 << bit));
                                }
                                else
                                {
                                    result = resolveOperand(reg)
                                                                   | (flag << bit);
                                }
                                storeOperand(reg, result);
                                break;
                            }
                            case 169:
                            {
                                int value = readOperand8();
                                int base = readOperand24();
                                int offset = readOperand8() << 2;
                                code[base +
                                         offset] =
                                        (byte)value;
                                code[base +
                                         offset +
                                         1] =
                                        (byte)(value >> 8);
                                code[base +
                                         offset +
                                         2] =
                                        (byte)(value >> 16);
                                code[base +
                                         offset +
                                         3] =
                                        (byte)(value >>> 24);
                                break;
                            }
                            case 170:
                                storeOperand(code[pc++],
                                                                 (readOperand8() *
                                                                 tileWidth) >>
                                                                 6);
                                break;
                            case 171:
                                storeOperand(code[pc++],
                                                                 (readOperand8() *
                                                                 tileHeight) >>
                                                                 6);
                                break;
                            case 176:
                            {
                                drawShape((short)
                                                                  13,
                                                                  (short)
                                                                  (toFixedX(readOperand16())
                                                                   >>
                                                                   7),
                                                                  (short)
                                                                  (toFixedY(readOperand16())
                                                                   >>
                                                                   7),
                                                                  (short)readOperand16(),
                                                                  (short)readOperand16());
                                break;
                            }
                            case 177:
                                storeOperand(code[pc++],
                                                                 stringValue(readOperand8()
                                                                 - 2));
                                break;
                            case 178:
                                placeCamera(true);
                                break;
                            case 187:
                                startOverlay();
                                break;
                            case 188:
                                skipByte();
                                break;
                            case 189:
                                skipPadding();
                                break;
                            case 190:
                                setExtOpcode();
                                break;
                            case 191:
                                showDialog();
                                break;
                            case 194:
                            {
                                handleExtended();
                                break;
                            }
                            case 195:
                                pc++;
                                break;
                            case 198:
                                handleSoundOp();
                                break;
                            case 202:
                                result = 50;
                                break;
                            case 211:
                            {
                                int x1 = readOperand8();
                                int y1 =
                                        readOperand8();
                                byte reg =
                                        code[pc++];
                                if (coordMode != 0)
                                {
                                    int shiftX = (Engine.cameraX +
                                            offsetX << 1) / gridWidth;
                                    x1 += (shiftX >> 1);
                                    if ((shiftX & 1) != 0) ++x1;
                                    int shiftY = (Engine.cameraY +
                                            offsetY << 1) / gridHeight;
                                    y1 += (shiftY >> 1);
                                    if ((shiftY & 1) != 0) ++y1;
                                }
                                int cell;
                                if ((cell = x1 +
                                        y1 *
                                        mapWidth) < Engine.mapSize &&
                                        cell >=
                                        0)
                                {
                                    storeOperand(reg,
                                                                         (result =
                                                                         cellAttributes[cell]));
                                }
                                break;
                            }
                            case 214:
                                checkObjectExists();
                                break;
                            case 229:
                                Engine.storedValue =
                                        readOperand32();
                                break;
                            case 238:
                                storeOperand(
                                                                 readOperand8(),
                                                                 (result =
                                                                         frameIndex));
                                break;
                            case 240:
                            {
                                switch (code[pc++] & 255)
                                {
                                    case 123:
                                    {
                                        int id1 = readOperand8() - 2;
                                        int id2 = readOperand8() - 2;
                                        String key = getString(id1);
                                        String appProperty;
                                        if ((appProperty = CGame.midlet
                                                .getAppProperty(key)) !=
                                                null)
                                        {
                                            Engine.setString(id2, appProperty);
                                            result = 1;
                                        }
                                        else
                                        {
                                            result = 0;
                                        }
                                        break;
                                    }
                                    case 125:
                                    {
                                        String key = readString();
                                        int id2 = readOperand8() - 2;
                                        String appProperty;
                                        if ((appProperty = CGame.midlet
                                                .getAppProperty(key)) !=
                                                null)
                                        {
                                            Engine.setString(id2, appProperty);
                                            result = 1;
                                        }
                                        else
                                        {
                                            result = 0;
                                        }
                                        break;
                                    }
                                    case 126:
                                    {
                                        processRequest(getString(readOperand8() - 2));
                                        return false;
                                    }
                                }
                                break;
                            }
                            case 255:
                                skipOpcode();
                                break;
                        }
                        break;
                    }
                }
            }
            while (true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            CGame.running = false;
        }
        return true;
    }

    private void branchIfFlag(boolean flag)
    {
        scratchA = readOperand8();
        branchTarget = readOperand24();
        if (scratchA < 0)
        {
            if (MainCanvas.flags[-scratchA] == 0)
            {
                pc = branchTarget;
            }
            return;
        }
        if (MainCanvas.flags[scratchA] != 0)
        {
            pc = branchTarget;
            MainCanvas.flags[scratchA] = 0;
        }
    }

    private void branchIfCounter(boolean flag)
    {
        scratchA = readOperand8();
        branchTarget = readOperand24();
        if (scratchA < 0)
        {
            if ((MainCanvas.counters[-scratchA] == 0) ||
                    (MainCanvas.counters[-scratchA] > MainCanvas.frameCounter))
            {
                pc = branchTarget;
            }
            return;
        }
        if (MainCanvas.counters[scratchA] != 0)
        {
            pc = branchTarget;
            MainCanvas.counters[scratchA] = 0;
        }
    }

    private void setFixedPosition()
    {
        frameId = -1;
        fixedX = toFixedX(readOperand16());
        fixedY = toFixedY(readOperand16());
        xPos = (short)(fixedX >> 7);
        yPos = (short)(fixedY >> 7);
        cellX = (short)(xPos / gridWidth);
        cellY = (short)(yPos / gridHeight);
        subX = (short)(xPos - cellX * gridWidth);
        subY = (short)(yPos - cellY * gridHeight);
    }

    private void probeCellAttribute()
    {
        pixelX = (short)(toFixedX(readOperand8()) >> 7);
        pixelY = (short)(toFixedY(readOperand8()) >> 7);
        scratchA = readOperand8();
        scratchD = readOperand8();
        if (scratchA != -1
                && scratchD != 5)
        {
            setFrame((short)scratchA);
        }
        switch (scratchD)
        {
            case 0:
                pixelX = (short)(((boundLeft + boundRight) >> 1) + pixelX);
                pixelY = (short)(((boundTop + boundBottom) >> 1) + pixelY);
                break;
            case 1:
                pixelX = (short)(pixelX + boundLeft);
                pixelY = (short)(pixelY + boundBottom);
                break;
            case 2:
                pixelX = (short)(pixelX + boundRight);
                pixelY = (short)(pixelY + boundBottom);
                break;
            case 3:
                pixelX = (short)(((boundLeft + boundRight) >> 1) + pixelX);
                pixelY = (short)(pixelY + boundTop);
                break;
            case 4:
                pixelX = (short)(((boundLeft + boundRight) >> 1) + pixelX);
                pixelY = (short)(pixelY + boundBottom);
                break;
            case 5:
                pixelX = (short)(pixelX + xPos);
                pixelY = (short)(pixelY + yPos);
                break;
            default:
                pixelX = xPos;
                pixelY = yPos;
                break;
        }
        if (coordMode != 0)
        {
            pixelX = (short)(pixelX + (Engine.cameraX + offsetX));
            pixelY = (short)(pixelY + (Engine.cameraY + offsetY));
        }
        cellIndexX = (short)(pixelX / gridWidth);
        cellIndexY = (short)(pixelY / gridHeight);
        scratchC = ((cellIndexX + (cellIndexY * mapWidth)));
        if (scratchC < Engine.mapSize
                && scratchC >= 0)
        {
            result = cellAttributes[scratchC];
            return;
        }
        result = outsideCellAttribute;
    }

    private void setCoordMode()
    {
        coordMode = (byte)readOperand8();
        if (coordMode != 0)
        {
            cullMargin = -1;
        }
        switch (coordMode)
        {
            case 0:
                tileWidth = (short)Engine.baseTileWidth;
                tileHeight = (short)Engine.baseTileHeight;
                offsetX = offsetY = 0;
                break;
            case 1:
                tileWidth = (short)(screenWidth >> 3);
                tileHeight = (short)(screenHeight >> 3);
                offsetX = (short)((screenWidth - (tileWidth << 3)) >> 1);
                offsetY = (short)((screenHeight - (tileHeight << 3)) >> 1);
                break;
            case 2:
                tileWidth = (short)(screenWidth >> 4);
                tileHeight = (short)(screenHeight >> 4);
                offsetX = (short)((screenWidth - (tileWidth << 4)) >> 1);
                offsetY = (short)((screenHeight - (tileHeight << 4)) >> 1);
                break;
            case 3:
                tileWidth = (short)(screenWidth / 15);
                tileHeight = (short)(screenHeight / 15);
                offsetX = (short)((screenWidth - (tileWidth * 15)) >> 1);
                offsetY = (short)((screenHeight - (tileHeight * 15)) >> 1);
                break;
            case 4:
                tileWidth = (short)Engine.baseTileWidth;
                tileHeight = (short)Engine.baseTileHeight;
                offsetX = (short)((screenWidth - Engine.baseTileWidth) >> 1);
                offsetY = (short)(-Engine.baseTileHeight >> 1);
                break;
            case 5:
                tileWidth = (short)Engine.baseTileWidth;
                tileHeight = (short)Engine.baseTileHeight;
                offsetX = (short)((screenWidth - Engine.baseTileWidth) >> 1);
                offsetY = (short)((screenHeight - Engine.baseTileHeight) >> 1);
                break;
            case 6:
                tileWidth = (short)Engine.baseTileWidth;
                tileHeight = (short)Engine.baseTileHeight;
                offsetX = (short)((screenWidth - Engine.baseTileWidth) >> 1);
                offsetY = (short)(screenHeight - (Engine.baseTileHeight >> 1));
                break;
        }
        gridWidth = tileWidth;
        gridHeight = tileHeight;
    }

    private void setCursorHere()
    {
        setCursor(xPos, yPos);
    }

    private void markTargetRemoved()
    {
        if (targetIndex == selfIndex) return;
        if (targetIndex >= 0 && targetIndex < objectCount && objects[targetIndex] != null)
        {
            objects[targetIndex].removed = true;
        }
    }

    private void runStorageOp()
    {
        scratchE = code[pc++];
        currentOp = currentOp << 8 | scratchE;
        switch (scratchE)
        {
            case 0:
                result = saveGame("") ? 1 : 0;
                break;
            case 1:
                result = loadGame("") ? 1 : 0;
                break;
        }
    }

    private void placeCamera(boolean flag)
    {
        scratchA = readOperand8();
        scratchB = readOperand8();
        scratchC = 7;
        if (flag) scratchC = 1;
        targetCameraX = scratchA * baseTileWidth << scratchC;
        targetCameraY = scratchB * baseTileHeight << scratchC;
        clampCamera();
        cameraFixedX = targetCameraX;
        cameraFixedY = targetCameraY;
        cameraSpeedX = 0;
        cameraSpeedY = 0;
        cameraX = (cameraFixedX - cameraOffsetX) >> 7;
        cameraY = (cameraFixedY - cameraOffsetY) >> 7;
        cameraReady = true;
        mapChanged = true;
    }

    private void readTableInt()
    {
        scratchA = code[pc++];
        scratchB = readOperand24();
        scratchC = readOperand8() << 2;
        scratchD = code[scratchB + scratchC];
        scratchD &= 0xFF;
        scratchE = code[scratchB + scratchC + 1];
        scratchE &= 0xFF;
        scratchD += (scratchE << 8);
        scratchE = code[scratchB + scratchC + 2];
        scratchE &= 0xFF;
        scratchD += (scratchE << 16);
        scratchE = code[scratchB + scratchC + 3] << 24;
        scratchD += scratchE;
        storeOperand(scratchA, scratchD);
    }

    private void setCellAttribute()
    {
        scratchA = readOperand8();
        scratchB = readOperand8();
        scratchC = readOperand8();
        if (coordMode != 0)
        {
            int shiftX = (Engine.cameraX + offsetX << 1) / gridWidth;
            scratchA += (shiftX >> 1);
            if ((shiftX & 1) == 1) ++scratchA;
            int shiftY = (Engine.cameraY + offsetY << 1) / gridHeight;
            scratchB += (shiftY >> 1);
            if ((shiftY & 1) == 1) ++scratchB;
        }
        scratchD = (scratchA + (scratchB * mapWidth));
        if (scratchD < Engine.mapSize
                && scratchD >= 0)
        {
            cellAttributes[scratchD] = (byte)scratchC;
        }
    }

    private boolean handleExtended()
    {
        int sub = code[pc++] & 255;
        currentOp = ((currentOp << 8) | sub);
        switch (sub)
        {
            case 11:
                scratchA = 13;
                scratchB = readOperand16();
                scratchC = readOperand16();
                scratchD = readOperand16();
                scratchE = readOperand16();
                drawShape((short)scratchA, (short)scratchB, (short)scratchC, (short)scratchD,
                                (short)scratchE);
                break;
            case 12:
                scratchA = readOperand8() - 2;
                scratchB = code[pc++];
                scratchC = code[pc++];
                storeOperand(scratchB, stringWidth(scratchA));
                storeOperand(scratchC, stringHeight(scratchA));
                break;
            case 46:
                scratchA = code[pc++];
                scratchB = code[pc++];
                storeOperand(scratchA, 0);
                storeOperand(scratchB, 0);
                break;
        }
        return true;
    }

    private void handleSoundOp()
    {
        scratchE = code[pc++] & 255;
        currentOp = currentOp << 8 | scratchE;
        switch (scratchE)
        {
            case 0:
                scratchA = readOperand8();
                if (CGame.soundEnabled)
                {
                    if (CGame.soundPlayer == null)
                    {
                        CGame.initSound();
                    }
                    CGame.soundPlayer.play(scratchA);
                }
                break;
            case 3:
                scratchA = readOperand8();
                if (CGame.soundPlayer != null)
                {
                    if (scratchA == 0) scratchA = 1;
                    if (scratchA != 1) scratchA = -1;
                    SoundPlayer.setLoopCount(scratchA);
                }
                break;
            case 4:
                scratchA = readOperand8();
                if (scratchA == 0)
                {
                    if (CGame.soundPlayer != null)
                    {
                        CGame.soundPlayer.stopAll();
                    }
                    CGame.soundEnabled = false;
                }
                else
                {
                    CGame.soundEnabled = true;
                }
                break;
            case 5:
                scratchA = readOperand8();
                if (CGame.soundEnabled && CGame.soundPlayer != null)
                {
                    SoundPlayer.setPosition(scratchA);
                }
                break;
            case 6:
                if (CGame.soundEnabled)
                {
                    if (CGame.soundPlayer == null)
                    {
                        result = -1;
                        return;
                    }
                    result = SoundPlayer.getPosition();
                }
                break;
        }
    }

    private void handleStringOp()
    {
        switch (code[pc++] & 255)
        {
            case 0:
                scratchA = readOperand8() - 2;
                scratchB = readOperand8();
                setString(scratchA, Integer.toString(scratchB));
                break;
        }
    }

    private void handleQuery()
    {
        switch (code[pc++] & 255)
        {
            case 1:
                result = queryString(readOperand8(), readOperand8() - 2, readOperand8() - 2, readOperand8());
                break;
        }
    }

    private void skipByte()
    {
        pc++;
    }

    private void setExtOpcode()
    {
        scratchE = code[pc++] & 255;
        currentOp = currentOp << 8 | scratchE;
    }

    private void showDialog()
    {
        switch (code[pc++])
        {
            case 0:
                paused = true;
                scratchA = readOperand8() - 2;
                scratchB = readOperand16();
                CGame.openDialog(scratchA, scratchB, 0);
                break;
        }
    }

    private void skipPadding()
    {
        pc++;
    }

    private void checkObjectExists()
    {
        switch (code[pc++])
        {
            case 0:
                scratchA = readOperand8();
                result = 0;
                if (scratchA < objects.length && objects[scratchA] != null && objects[scratchA].selfIndex != -1)
                {
                    result = 1;
                }
                break;
        }
    }

    private void startOverlay()
    {
        switch (code[pc++] & 255)
        {
            case 0:
                flashActive = true;
                break;
            case 1:
                popupActive = true;
                popupText = readString();
                popupType = readOperand8();
                popupColor = readOperand8();
                popupDelay = readOperand8();
                scratchA = readOperand8();
                popupModal = scratchA != 0;
                if (isVisible())
                {
                    popupX = screenX;
                    popupY = screenY;
                }
                else
                {
                    popupX = screenWidth >> 1;
                    popupY = screenHeight >> 1;
                }
                break;
            case 2:
                fadeActive = true;
                fadeRed = (short)readOperand8();
                fadeGreen = (short)readOperand8();
                fadeBlue = (short)readOperand8();
                break;
        }
    }

    private void skipOpcode()
    {
        pc++;
    }
}
