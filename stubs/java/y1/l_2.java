// Stand-in for an outside library's y1.l_2 (name kept as the app uses it): keeps the fields the app sets. Not the real library.
package y1;

public class l_2 {
    public boolean c;
    public int a;
    public int b;
    public String e;

    public static l_2 b() { return new l_2(); }

    public l_2 a() {
        l_2 copy = new l_2();
        copy.c = c;
        copy.a = a;
        copy.b = b;
        copy.e = e;
        return copy;
    }
}
