package javay.microedition.ims.core.media;

public interface StreamMedia extends Media {

	int STREAM_TYPE_AUDIO = 1;
	int STREAM_TYPE_VIDEO = 2;
	int STREAM_TYPE_AUDIO_VIDEO = 3;
}
