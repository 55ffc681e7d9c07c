final public class FrameData{
  byte kind;
  int offset;
  short[] indices;
  byte[] data;
  long time;
  short id = -1;
}
