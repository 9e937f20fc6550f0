// Stand-in for the streaming engine's image object: a bitmap drawn over the stream.
package c1;

import app.effects.EffectSource;

public class b_2 extends EffectSource {
}
