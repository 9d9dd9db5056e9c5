import java.io.File;
import java.util.*;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * aapt v1 rejects an enum/flag attr defined twice across res folders. Rewrites the given res
 * folders in place (in order): the first definition of each attr is kept, later ones become a
 * bare {@code <attr name="x"/>} inside declare-styleable and are dropped elsewhere.
 */
public class DedupAttrs {
  public static void main(String[] args) throws Exception {
    Set<String> seen = new HashSet<>();
    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    for (String res : args) {
      File[] dirs = new File(res).listFiles((d, n) -> n.startsWith("values"));
      if (dirs == null) continue;
      Arrays.sort(dirs);
      for (File dir : dirs) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".xml"));
        Arrays.sort(files);
        for (File f : files) {
          Document doc = db.parse(f);
          NodeList list = doc.getElementsByTagName("attr");
          List<Element> attrs = new ArrayList<>();
          for (int i = 0; i < list.getLength(); i++) attrs.add((Element) list.item(i));
          boolean changed = false;
          for (Element a : attrs) {
            if (a.getElementsByTagName("enum").getLength() + a.getElementsByTagName("flag").getLength() == 0
                || seen.add(a.getAttribute("name"))) continue;
            changed = true;
            if ("declare-styleable".equals(((Element) a.getParentNode()).getTagName())) {
              while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
              a.removeAttribute("format");
            } else {
              a.getParentNode().removeChild(a);
            }
          }
          if (changed) TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f));
        }
      }
    }
  }
}
