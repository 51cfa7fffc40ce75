// Stand-in for a media3 listener set handed to a player piece.
package P;

public class m_2 {
}
