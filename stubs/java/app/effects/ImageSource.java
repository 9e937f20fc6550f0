// Stand-in for the streaming engine's image object: a bitmap drawn over the stream.
package app.effects;

public class ImageSource extends EffectSource {
}
