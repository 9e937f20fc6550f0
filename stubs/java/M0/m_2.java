// Stand-in for the metadata type that app.parcel.ValueProvider hands out; callers use it as a type
// only.
package M0;

public class m_2 {
}
