/**
 * Plain holder of frame timing, index and byte data; camera defaults to -1.
 */
final public class FrameData{
  byte timeStep;
  int endTime;
  short[] indices;
  byte[] data;
  long time;
  short camera = -1;
}
