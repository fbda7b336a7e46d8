package camera;

/**
 * A sink for one camera's frames that are already decoded to raw I420 pixels (FrameData.header),
 * such as OpenGLCameraView265: the same calls as CameraListener, the frame size coming from each
 * frame's header.
 */
public interface RawCameraListener extends CameraListener {
}
