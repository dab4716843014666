// Stand-in for an outside library's y1.a (name kept as the app uses it): keeps the value it is built with. Not the real library.
package y1;

public class a {
    final l_2 value;

    public a(l_2 value) { this.value = value; }
}
