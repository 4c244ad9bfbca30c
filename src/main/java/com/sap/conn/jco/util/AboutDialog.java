/*
 * Collects labeled text entries into titled sections and renders them as a version-information
 * report, either as a boxed text listing on a PrintWriter or in an AWT window with two embedded
 * images. The constructor seeds the list with an Environment section built from system properties;
 * subclasses then call addSection with their own sections and finally call show, which parses
 * command-line flags. Unless told otherwise, show also reads META-INF/MANIFEST.MF from the jar
 * this class was loaded from, found through the class's own resource URL. That manifest is passed
 * alongside the section list rather than stored in it. When the window cannot be built, output
 * falls back to stdout.
 */
package com.sap.conn.jco.util;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p><b>AboutDialog displays information about some software product.</b></p>
 * <p>
 * You can overwrite this class and display custom information about the client 
 * application. You have to:<br>
 *     1) Enter all the intresting informaion in section objects using the entries<br>
 *     2) Add the section objects to the contener (hint: you can use super.addSection() method)<br>
 *     3) Call super.show() after all the notices are added and the structure populated<br>
 * </p>
 * <p>
 * It displays information about your product on stdout or in a window.<br>
 * </p>
 */
public class AboutDialog
{

/**
 * One label/value row; null arguments become empty strings so the renderers can call length() and
 * print the parts without null checks.
 */
private static class NamedValuePair
{
    String m_name;
    String m_value;

    private NamedValuePair(String name, String value)
    {
        m_name = (name != null) ? name : "";
        m_value = (value != null) ? value : "";
    }

    private String getName()
    {
        return m_name;
    }

    private String getValue()
    {
        return m_value;
    }
}

/**
 * Ordered list of rows under one title; rows keep insertion order and duplicates are kept. The
 * private getters are what both printTo and printToWindow read.
 */
protected static class Section
{
    String m_title;
    ArrayList<NamedValuePair> m_entries;

    public Section(String title)
    {
        m_entries = new ArrayList<NamedValuePair>();
        m_title = title;
    }

    public void addEntry(String name, String value)
    {
        m_entries.add(new NamedValuePair(name, value));
    }

    /**
     * A null title is reported as an empty string, so a section created with null still prints a
     * bare ':' heading instead of the word null.
     */
    private String getTitle()
    {
        return (m_title != null) ? m_title : "";
    }

    private int getNumEntries()
    {
        return m_entries.size();
    }

    private String getEntryName(int index)
    {
        return m_entries.get(index).getName();
    }

    private String getEntryValue(int index)
    {
        return m_entries.get(index).getValue();
    }
}

/**
 * Lightweight AWT component that paints one decoded image at its natural size, aligned
 * horizontally inside whatever width the layout gives it.
 */
private static class Picture extends java.awt.Component
{
    private static final long serialVersionUID = 1000L;
    /**
     * Only CENTER and RIGHT change the drawing position; any other alignment value leaves x at 0
     * in paint, so the image is drawn flush left.
     */
    private static final byte CENTER = 1;
    private static final byte RIGHT = 2;

    private java.awt.Image m_image;
    private byte m_alignment;

    /**
     * Unpacks the longs into a byte array most significant byte first and hands it to the toolkit.
     * It then blocks on a MediaTracker until decoding finishes, so the width and height are known
     * when the constructor calls setSize. Returns null for null data or when the wait is
     * interrupted.
     */
    private java.awt.Image createImage(java.awt.Component comp, long[] ldata)
    {
        if (ldata == null)
        {
            return null;
        }
        byte[] data = new byte[ldata.length * 8];
        for (int i = 0; i < data.length; ++i)
        {
            // Each long yields eight bytes, high byte first; for i = 9 this reads ldata[1] shifted
            // right by (7 - 1) * 8 = 48 bits, i.e. the second-highest byte of the second long.
            data[i] = (byte) ((ldata[i/8] >> ((7-(i%8))*8)) & 0xffL);
        }
        java.awt.MediaTracker tracker = new java.awt.MediaTracker(comp);
        java.awt.Image image = java.awt.Toolkit.getDefaultToolkit().createImage(data);
        tracker.addImage(image, 0);
        try
        {
            // waitForAll blocks the calling thread until the image has loaded or failed; an
            // interrupt abandons the image by returning null.
            tracker.waitForAll();
        }
        catch (InterruptedException ie)
        {
            return null;
        }
        // The tracker is only needed for the wait, so the image is unregistered once loading has
        // completed.
        tracker.removeImage(image, 0);
        return image;
    }

    private Picture(long[] data, byte alignment)
    {
        m_image = createImage(this, data);
        m_alignment = alignment;
        // The component starts at the image's natural size; getWidth(null) returns real values
        // here only because createImage has already waited for loading.
        setSize(m_image.getWidth(null), m_image.getHeight(null));
    }

    /**
     * Minimum and preferred size are both the image size, so GridBagLayout always reserves at
     * least the full picture and never asks for less.
     */
    public java.awt.Dimension getMinimumSize()
    {
        return new java.awt.Dimension(m_image.getWidth(null), m_image.getHeight(null));
    }

    public java.awt.Dimension getPreferredSize()
    {
        return getMinimumSize();
    }


    public void paint(java.awt.Graphics g)
    {
        // The whole component area is cleared in the background color first, so space beside a
        // narrower image shows that color; the first picture is given a grey background for this.
        g.setColor(getBackground());
        g.fillRect(0, 0, getSize().width, getSize().height);

        int x = 0, y = 0;
        if (m_alignment == CENTER)
        {
            // Integer division splits the spare width evenly; e.g. a 300-pixel-wide component
            // showing a 200-pixel image draws it at x = 50.
            x = (getSize().width - m_image.getWidth(null)) / 2;
        }
        else if (m_alignment == RIGHT)
        {
            x = getSize().width - m_image.getWidth(null);
        }
        g.drawImage(m_image, x, y, this);
    }
}

// GIF images, stored as big-endian packed longs
private static final long[] father_son_gif = {
-10977661529601466L, 5279907617450295368L, 20266202615709763L,
3669113436768269L, 795460439177498387L, 2311774952058201884L,
2168237128233857070L, 2967076328039923251L, 3910873989295134529L,
5065509796377145918L, 6512585837413814610L, 5764566842228149774L,
1014173115029460262L, 5707517809749086031L, 5714873654208057167L,
5714873654208057167L, 5714873654208057167L, 5714873654208057167L,
5714873654208057167L, 5714873654208102336L, 4793872039310083L,
81627752121303825L, 144049217831174146L, 216455360897089536L,
1029L, 851030607134660L, 17469040775725827L, 73749759714198784L,
4328718340L, 1226406407294030626L, 4706649824952394625L,
-6795627116977089855L, 2680559060144910963L, -5592762914472591420L,
5630603340808192L, 0L, 4291035156L, 1225260573621485568L, 0L,
281311768740609L, 581654821224192L, 8318421972520670306L,
-4795741691741893506L, -385719595301663080L, 1778597466227311296L,
8211646243047117753L, -71928129851889326L, -6880865885663371845L,
-7518508518426967446L, -5251052040927043852L, -339256136647095166L,
-5108262826052614522L, 3915959460572581718L, 4108372702538306251L,
7613262479008438681L, 2481663230124748960L, 2870073266902710399L,
756736948367440689L, 8956969010367853926L, 6219572124546448692L,
-3360549975304816926L, 1862136721270690319L, -1553743421942759002L,
8355996787569605241L, -1267939299719372801L, 19869664447136819L,
-4362125618400076773L, -205899795687760875L, -71856177311863445L,
-8378012528982111611L, -3281034093852724482L, 6652198073182640626L,
-5292820426939001217L, 6464353217465129991L, 1895375523064446720L,
-8023942964189894641L, -545695945107535179L, -4531501994139709963L,
-8963555828066607130L, 7726326311511188419L, -1732288134369525525L,
-4729297483000355091L, -7741820542361583731L, 95474276647318826L,
-5072047520226743728L, 4436420720418359862L, -8355697456716522271L,
-5488813903597192865L, 1081931180263848344L, 5050137775515481373L,
1900936015205491100L, -7138498247955617292L, -194204980543831411L,
-7598644349884844610L, -8589390929799936287L, -1203855129867846102L,
1025496539743873416L, 3237001277246015351L, 8612571869202835934L,
5420333695138271029L, 7400594466463522898L, 8850218899232998500L,
7334431958439020752L, 4589372056008700362L, -9169189798883505992L,
-3175689644290920179L, -5119759734519053212L, 7592311210915579433L,
-8174965252756276620L, -3605499079752590442L, 4502752076045503860L,
-8904652375898525958L, 8750052310077023008L, -2614369116174748823L,
-5662766131304370166L, 7145152165888775824L, -3552252908807252125L,
-1815634099122824348L, -7982470846879220610L, 6116820029348055858L,
1552124636117890510L, 7723424410805576479L, -6798546088133321812L,
2755999153588426513L, 9117181744110680283L, -7918422631747408417L,
-1341702945872021296L, -5223810924106671924L, 7801548228645432235L,
8896581274898816019L, -7349127400261273139L, 5342970586013039678L,
8207364264154852070L, -4032583144968207671L, -5770492744604660562L,
5734856054315205751L, 6199389457254779567L, -5128011646086593913L,
-3229503732457742261L, -1894586220674442826L, -7706270365327601599L,
-1834172631885541176L, -1854857222557537815L, 6480352651078419593L,
-3587385173671409805L, 3737400903961505187L, -2878245828497926033L,
-7813101272454671627L, 5023564601543962245L, 6192951108243710486L,
-8838311242671000542L, -9164521511065676700L, 767125264806105830L,
2591350497166729715L, -5845232208015066799L, 4669518597645304340L,
8140291936525328202L, 422676977084062002L, -3587629112186779837L,
6334623271818455079L, 4844788373718400563L, 5647773574679094196L,
-2890920529509081360L, -9086136310657502726L, 198435490228133401L,
-3945680498031315991L, -2776934427373836462L, 1123656029056231407L,
-3543472319181725156L, 9094303629659827955L, 5551955584500251777L,
-887642895021105457L, -8562416218109372637L, -4406503972124009047L,
-5206805664420340692L, -3305071551881491041L, 2540245099944628261L,
2598385235736186034L, -604064101717324580L, -6935956246479681964L,
-5519213556161418662L, -8732024871226502645L, -4790949299002802432L,
7660737757076301951L, -4877893198949419346L, 471934123486412379L,
5825283425662185189L, -5439047274555886057L, -8485729965659274511L,
4654873140193228765L, 3509855780506636631L, -676099090210834919L,
7993075904675292443L, 8262105585179196679L, 6497646546917985172L,
4972252186664545376L, -537114865128556371L, 6239473470069245828L,
-7682604896802532444L, 6524955403743992960L, -1772127518439652771L,
-2719203075480107236L, -7953442081333666176L, -373781732443782069L,
-874630711500963272L, -3159189135756581711L, -6019242826912120242L,
-5737388390139584492L, -2243900410320529248L, -7044918612920176137L,
3425447734835839873L, 5761437943620387705L, 3876579217382094929L,
-7563922558184701101L, -6966616849451901997L, 7933151747312961311L,
9031642598862684253L, 5307026869135450004L, 8494866763285865585L,
2839359435892591589L, -1200186998302612123L, 1813702141716311005L,
7652226301432735266L, 8737788475208234678L, -3011757205013616880L,
5605267038731866447L, -6070788837573893247L, 6054540164900508918L,
7992449371231865544L, 2459010964302135960L, -735242048305734513L,
-410589690266205758L, -78087309255408500L, 8815519501662878674L,
-3225482995593872004L, -6194239351345168711L, -6902868726563770871L,
-4250143441412603378L, 8790159889397482465L, 2663006806726134555L,
-5545775813959227562L, 2060207642014219892L, -4918694524982132449L,
5400626078779293972L, 2453854226966299694L, 5745755862312291111L,
918742555310364023L, 902435872565649968L, 6192887336619659028L,
5009301481620677316L, -4654806729656396396L, -2072121885741833396L,
7402492305896505625L, -3487579260107282018L, 5047888257874408526L,
-8717971238652462003L, -8336139288096161026L, 1479118144746379891L,
1865775249291370366L, -4105782231205439236L, -6018509301891160319L,
7959848463472981150L, 6701901640225947049L, -8750594276026739637L,
-8597157023982703541L, -6533104423547874665L, -282064736850676141L,
5945877240532172800L,
};

private static final long[] slogan_gif = {
5136714057254008577L, 1801657554267275263L, 7378698125341985932L,
-8308381882781629726L, -2097889296425322119L, -1374463452084046347L,
-749398977724962372L, -4846726454570460184L, -7013576343934698101L,
-5513945588971885386L, -4767626467090866282L, 151553436338491689L,
8430758745680875472L, -2962032897904381021L, 2176219565846176055L,
9090582377262775115L, 6597031758897949815L, 3333655630736005681L,
8986290653392657797L, -7874611255531024675L, -5061248162421516183L,
-7093278551561171837L, -8091115158588581701L, 5864701904974496457L,
-2528793250191904948L, 6816162739659453131L, 8902123223003428861L,
-619113386874189071L, -795536550880350225L, -2602824743287853072L,
-862968814028013577L, -576649440622953027L, -3109201817940483668L,
-4092283831799928496L, 6814160377944139494L, 4346411500727430121L,
-1928294285044306228L, -3323600142753479210L, -3615299039266380186L,
-7419926178176534158L, 8907395998485610655L, -580982099359039489L,
-1L, -1L, -1L, -1L, -1L, -1L, -1L, -13893632L, 130846598103047L,
-108085830504643194L, -8680537053616894578L, -8101815670912281194L,
-7523097084231377506L, -6944372918555728474L, -6365651522798441216L,
1157726455039571382L, -5208208790266767849L, -5854466473329375802L,
-8208346774744982578L, -3688217391389158628L, 2098334219206712798L,
-2341274633423936989L, -1791053954643333650L, -1502753085932374538L,
-578438184788614879L, 2892527743268897285L, -8537939749554851472L,
-6862774422063137608L, -4466292003571471908L, -3985224788269641032L,
8647231820311110216L, -8356339491831866847L, 6112704593685597468L,
3347010818905621769L, 2096200751117939880L, -3367250621012369068L,
1193183572637575217L, -1709528305679597384L, -4542510780712432563L,
-8351937977891198921L, -4111661376113532930L, 2687035036005500170L,
888591285898846757L, 698694124175183032L, 3472568975522431233L,
-9058831182559222757L, 4817101230534341634L, 4045042833669816466L,
-840957821921606744L, 6028981129707983534L, 3645783230956841487L,
41703616134797648L, -8857988267402732959L, -4212511275580694834L,
-4865819391333336315L, -7880236635195401476L, -8493151936053961420L,
5463359909652205083L, 5486536551590362086L, 1617386075588313234L,
2964329682880987466L, -4177298314806882219L, 5503685065412206789L,
1538173438991139336L, -8016271495090085590L, 1173865313579776706L,
-2218269508352341985L, 2373678854457290883L, 1250705135664792252L,
-9205053382436158698L, 751152358658012392L, 7173955996539158531L,
-564981235620053438L, 41096533097091404L, 1038432181659779108L,
-7853929853344150452L, -5177855058578447209L, 4410713712227456530L,
2779382988879007491L, 2017824402047400230L, -7925442059030210566L,
2893445455347786496L, 5990466064700540528L, 2924615333239595364L,
-407435014561189660L, -7235606022074727912L, 5938160499509224480L,
-8549280247791440560L, -9006020114385983583L, -1891294707112423419L,
916611672780706108L, 8180101143416389786L, -7558719126243767765L,
2860357822605141868L, 2171558075247814883L, -7476218715363965780L,
-476366137544005219L, -4037977738818160952L, -4566997507935133823L,
7064248629075570924L, -4834325714532992798L, 6624722003240380818L,
-7425631339944338878L, 8039769980992268770L, 477565324921548980L,
77452607691124252L, -1745519688747769725L, 886616421189763820L,
-7491455387711016446L, 296088736115725296L, -1720140165170151628L,
-5499880299534599744L, 2859008341511184L, 8100323480867382203L,
-2959396115123267006L, 7840005571320529760L, 476577641424527552L,
-3399049363408650054L, 6571597659668018895L, 4737731230268701501L,
-806845458868545562L, -5000216430895542936L, -2560481541132148194L,
8973428022664250382L, 2509631746087328194L, -3094053202983382246L,
7250941714597761712L, -4502941731787636148L, 5496869884523117058L,
7893607211971716050L, -5435328451219959171L, -6059273325037256151L,
-2877534023287541334L, 6822314652093720298L, 703862152129371979L,
4449458880400570327L, 508032504385327642L, -877349844342825084L,
5246542622882147080L, -6420978501913072398L, 19730686048879876L,
-231037381831563070L, 741581032673012757L, -6695912731859009830L,
2416575374525977446L, -673035421734074136L, 6119972939485501133L,
8596265711268667431L, 8224990723714978516L, -368112068214175409L,
-7322695693340501754L, -9185635231887167080L, 3181421000902648415L,
-5038727889627058096L, 7512744831035586236L, 703137000116003114L,
6961698009608164048L, -9220622570107102837L, -9137131211492649534L,
5587015504619405325L, -7973417181525212336L, -3198195956575867379L,
-4441738825438901755L, 4689362451897031649L, 721021991930637197L,
7729482192757573198L, 2419156333657984967L, -5242155720630967428L,
2641546990399012657L, -1204807304708478384L, 85336125522501825L,
820464927473713221L, -1785669484218908326L, 8845180016953272594L,
6354299028669237928L, -3025701624434512768L, 5506128420164318384L,
4067542508009362427L, 8522508407126459729L, -3813967425187486463L,
3067191161595727401L, 5563109319635312743L, -1217035486157426833L,
424416720039977316L, 1068299122036153288L, -4143049917005751384L,
4687770505116951584L, 375426055230984848L, 3230453815515317097L,
2054778728867601971L, -6603667355749113395L, -8327580067734540920L,
-5040815428144186304L, 5383866155734550856L, 6351012574572061730L,
1360260816342896373L, -8522104099079532166L, -3181156679330955922L,
7943826281843595587L, -632284054656253935L, -1586957762784785531L,
5224925679345274495L, 8716060813693569788L, 4685482628828567037L,
2460500215231748367L, 5636366364699833538L, 819325589826905419L,
281846870728461570L, -349979188809062146L, 6096733925853553210L,
-4538730301302736148L, 6671847857811027324L, -5396574163384107002L,
-248260846699210987L, -7994972611380205491L, 3272651625879535758L,
-6725650607506777691L, -8215048786560134622L, -894288684578411501L,
3656988941954558561L, -5354964664843947704L, 2969062281563768299L,
2339363123213486848L, -4916472683607794352L, 3257639921320368390L,
-7984854038670000462L, -3301180903146052894L, 524397236485245919L,
-370817175272799399L, 2897166998248297497L, 749065535762809432L,
2915424112182498812L, 584630517798993805L, -8898176556414445320L,
-4460588448218363681L, 1043701258391127040L, 4251398048237748224L};

/**
 * Fixed palette shared by all window elements: white for value cells, orange for banner rows and
 * the button bar, grey for label cells and text.
 */
private static final java.awt.Color m_white = java.awt.Color.white;
private static final java.awt.Color m_orange = new java.awt.Color (0xffac1e);
private static final java.awt.Color m_grey = new java.awt.Color (0x4c4c4c);

/**
 * Horizontal rule for the text output; its length also sets the width that center pads to, so
 * changing it widens or narrows every centered banner line.
 */
private static final String HR = "--------------------------------------------------------------------------------------";
/**
 * Sections rendered in insertion order; the Environment section is always first because the
 * constructor adds it before a subclass can add anything.
 */
private ArrayList<Section> m_sections;
/**
 * This initial value is always replaced, since the only constructor assigns its argument here.
 */
private String m_product_name = "SAP Java Connector";
/**
 * Printed centered under the product name in the text output and as its own row in the window.
 */
private String m_copyright = "Copyright (c) 2000-2024 Example Corp. All rights reserved.";

/**
 * <p><b>Creates a new object and adds the system information to the entries list.</b></p>
 * <p>
 * It adds the system information about:<br>
 *     1) Operating system<br>
 *     2) JRE version<br>
 *     3) JVM version<br>
 *     4) DefaultLocale<br>
 *     5) User.Timezone
 * </p>
 * 
 * @param product_name the name of the product that is described
 */
public AboutDialog(String product_name)
{
    // The list must exist before addSection is called on the next line, which is why it is created
    // here rather than relied on from a field initializer.
    m_sections = new ArrayList<Section>();
    m_product_name = product_name;
    // getJavaVersion is private and final, so this first section cannot be altered by a subclass
    // override.
    addSection(getJavaVersion()); //Initially there is always a section with the Java version
}

/**
 * Appends without checking for duplicates or null; final so subclasses add sections only through
 * this path.
 */
protected final void addSection(Section section)
{
    m_sections.add(section);
}

/**
 * Finds the jar file or class directory a class was loaded from by asking its class loader for the
 * class's own .class resource and trimming that resource path off the URL. Returns null for any
 * other URL protocol or on any failure, since every Throwable is swallowed.
 */
private static String getFilePathToClass(Class<?> cls)
{
    String filepath = null;
    try
    {
        // For a class a.b.C this builds the resource name "a/b/C.class", whose length is used
        // below to cut the URL back to its container.
        String rsc = cls.getName().replace('.', '/') + ".class";
        java.net.URL url = cls.getClassLoader().getResource(rsc);
        String  ptc = (url != null) ? url.getProtocol() : null;
        // URLs with the bundleresource protocol come from an OSGi bundle class loader and must be
        // resolved to a jar or file URL before they can be trimmed.
        if ("bundleresource".equals(ptc))
        {
            // eclipse osgi bundle/plugin
            Class<?> classURLResolver;
            // The resolver classes are loaded reflectively through the same class loader, so this
            // code compiles and runs without them; FileLocator is tried first and Platform is only
            // loaded if that fails.
            try
            {
                // prefer FileLocator, fall back to Platform
                classURLResolver = cls.getClassLoader().loadClass("org.eclipse.core.runtime.FileLocator");
            }
            catch (Throwable th)
            {
                classURLResolver = cls.getClassLoader().loadClass("org.eclipse.core.runtime.Platform");
            }
            java.lang.reflect.Method methodResolve = classURLResolver.getDeclaredMethod("resolve", new Class<?>[] { java.net.URL.class });
            // resolve is invoked as a static method; the class object passed as receiver is
            // ignored by reflection for static methods.
            url = (java.net.URL)methodResolve.invoke(classURLResolver, new Object[] { url });
            ptc = url.getProtocol();
        }
        if ("jar".equals(ptc) || "file".equals(ptc))
        {
            // URLDecoder turns '+' into a space, so literal plus signs are escaped to %2B first to
            // survive decoding unchanged.
            filepath = java.net.URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8");
            // For a jar, getFile() looks like "file:/x/lib.jar!/a/b/C.class"; dropping the 11
            // resource characters plus 2 for "!/" leaves "file:/x/lib.jar". For a directory,
            // "/x/classes/a/b/C.class" minus 11 + 1 gives "/x/classes".
            filepath = filepath.substring(0, filepath.length() - rsc.length() - ("jar".equals(ptc) ? 2 : 1));
            if (filepath.startsWith("jar:"))
            {
                filepath = filepath.substring(4);
            }
            if (filepath.startsWith("file:"))
            {
                filepath = filepath.substring(5);
            }
            // getCanonicalPath resolves relative segments and symbolic links; if it throws, the
            // catch below returns null.
            filepath = new File(filepath).getCanonicalPath();
        }
    }
    catch (Throwable e)
    {
        // IGNORE
    }
    return filepath;
}

/**
 * Builds a Manifest section from the MANIFEST.MF inside the file at getOwnFilePath. The result is
 * never null: if there is no path, no manifest entry or any read error, it is empty or holds the
 * rows read so far. With withDigests false, Name and *Digest headers are left out.
 */
private Section getManifest(boolean withDigests)
{
    java.util.zip.ZipInputStream is = null;
    LineNumberReader in = null;
    Section section = new Section("Manifest");

    // The labelled block lets the early exits jump straight to the finally clause, which closes
    // whatever streams were opened.
    readManifest: try
    {
        String path = getOwnFilePath();
        if (path == null)
        {
            break readManifest;
        }

        is = new java.util.zip.ZipInputStream(new BufferedInputStream(new FileInputStream(path)));
        java.util.zip.ZipEntry entry;
        // Entries are skipped until the first one whose name matches the manifest path ignoring
        // case; the stream is then positioned at the start of that entry's data.
        while ((entry = is.getNextEntry()) != null && !entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF"))
        {
            is.closeEntry();
        }

        if (entry == null)
        {
            break readManifest;
        }

        // Starts true so lines without a header, such as blank lines or lines without a colon, are
        // kept as nameless rows. It turns false at the first header that is filtered out, and from
        // then on such lines are dropped along with the filtered entries.
        boolean addLinesWithoutHeader = true;
        in = new LineNumberReader(new java.io.InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null)
        {
            int idx = line.indexOf(':');
            // idx > 0 requires a non-empty header before the colon; a line starting with ':' is
            // treated like a header-less line.
            if (idx > 0)
            {
                String header = line.substring(0, idx).trim();
                // With digests suppressed, per-entry "Name" headers and headers such as
                // "SHA-256-Digest" are filtered, keeping only the main attributes.
                if (withDigests || (!header.equals("Name") && !header.endsWith("Digest")))
                {
                    // skip blanks after the colon
                    while (++idx < line.length() && line.charAt(idx) == ' ');
                    section.addEntry(header, line.substring(idx));
                }
                else if (addLinesWithoutHeader)
                {
                    addLinesWithoutHeader = false;
                }
            }
            else if (addLinesWithoutHeader)
            {
                // Nameless rows are printed without a "name: " prefix by both renderers, so blank
                // lines reproduce the manifest's spacing.
                section.addEntry("", line);
            }
        }

    }
    catch (Throwable e)
    {
        // IGNORE
    }
    finally
    {
        // Each close is guarded separately so a failure closing the reader still lets the zip
        // stream be closed.
        try
        {
            if (in != null)
            {
                in.close();
            }
        }
        catch (IOException e)
        {}
        try
        {
            if (is != null)
            {
                is.close();
            }
        }
        catch (IOException e)
        {}
    }

    return section;
}

/**
 * <p><b>getOwnFilePath returns the path of the jar file or directory this class was loaded from.</b></p>
 * 
 * @return  The path as a <code>String</code> object
 */
protected String getOwnFilePath()
{
    // Uses the runtime class of this object, so a subclass reports the location of the jar or
    // directory that holds the subclass, not this class; subclasses may override it to point
    // elsewhere.
    return getFilePathToClass(this.getClass());
}

/**
 * Reads operating system, Java runtime, VM, default charset, locale and time-zone details; a
 * missing system property is concatenated as the text "null" rather than failing.
 */
private final Section getJavaVersion()
{
    Section section = new Section("Environment");

    String os_version = System.getProperty("os.name") + ' ' + System.getProperty("os.version") + " for " + System.getProperty("os.arch");
    String jre_version = System.getProperty("java.version") + ' ' + System.getProperty("java.vendor");
    String jvm_version = System.getProperty("java.vm.name") + ' ' + System.getProperty("java.vm.version");

    section.addEntry("Operating System", os_version);
    section.addEntry("Java Runtime", jre_version);
    section.addEntry("Java VM", jvm_version);

    section.addEntry("Default charset", java.nio.charset.Charset.defaultCharset().name());

    section.addEntry("Default locale", java.util.Locale.getDefault().toString());
    section.addEntry("Default time zone", java.util.TimeZone.getDefault().getID());

    return section;
}

/**
 * <p><b>Shows the collected information</b></p>
 * <p>
 * The information is shown in a window, or on stdout if <code>-stdout</code> is given or
 * the window cannot be opened. <code>-noManifest</code> omits the manifest and
 * <code>-noDigests</code> omits its digest entries.
 * </p>
 * 
 * @param  args   - command line arguments
 */
protected void show(String[] args)
{
    // Flags are matched ignoring case; unknown arguments are ignored, and each flag only takes
    // effect once because of the guards on its own value.
    boolean stdout = false;
    boolean noManifest = false;
    boolean noDigests = false;
    if (args != null)
    {
        for (int i = 0; i < args.length; ++i)
        {
            String arg = args[i];
            if (!stdout && "-stdout".equalsIgnoreCase(arg))
            {
                stdout = true;
            }
            else if (!noManifest && "-noManifest".equalsIgnoreCase(arg))
            {
                noManifest = true;
            }
            else if (!noDigests && "-noDigests".equalsIgnoreCase(arg))
            {
                noDigests = true;
            }
        }
    }

    // The manifest is read once, before the window attempt, so both the window and the stdout
    // fallback show the same rows.
    Section manifest = noManifest ? null : getManifest(!noDigests);

    if (!stdout)
    {
        try
        {
            // On success the method returns at once; any Throwable, such as a HeadlessException
            // where no display exists, drops through to the text output below.
            printToWindow(manifest);
            return;
        }
        catch (Throwable e)
        {
            // IGNORE (fall through -> print to stdout)
        }
        // fall through
    }

    // printTo flushes after each block, which pushes the buffered output through to System.out;
    // the writer is not closed, so System.out stays open.
    printTo(new PrintWriter(new BufferedOutputStream(System.out)), manifest);
}

/**
 * Pads str with spaces to HR.length() - 2 characters and wraps it in '|', so the line is as wide
 * as HR. A title 10 characters shorter than that inner width gets 5 spaces on each side; with an
 * odd difference integer division puts the extra space on the right.
 */
private String center(String str)
{
    int padLeft = ((HR.length()-2) - str.length()) / 2;
    int end = padLeft + str.length();
    int padRight = HR.length()-2;
    StringBuilder sb = new StringBuilder(HR.length());
    sb.append('|');
    for (int i = 0; i < padLeft; ++i)
    {
        sb.append(' ');
    }
    sb.append(str);
    for (int i = end; i < padRight; ++i)
        sb.append(' ');
    sb.append('|');
    return sb.toString();
}

/**
 * Always includes the manifest with its digest rows, regardless of the flags that show accepts.
 */
protected void printTo(PrintWriter out)
{
    printTo(out, getManifest(true));
}

/**
 * Writes the banner, then every section's rows with values aligned in one column, then the
 * manifest section, if it has any rows, as unaligned "name: value" lines.
 */
private void printTo(PrintWriter out, Section manifest)
{
    out.println(HR);
    out.println(center(m_product_name));
    out.println(center(m_copyright));
    out.println(center("Version Information"));
    out.println(HR);
    out.flush();

    Section section;
    Iterator<Section> it = m_sections.iterator();

    // The alignment width is taken from entry names in m_sections only; manifest names are printed
    // without padding and do not affect it.
    int maxlen = 0;

    while (it.hasNext())
    {
        section = it.next();
        for (int i = 0; i < section.getNumEntries(); ++i)
        {
            maxlen = Math.max(maxlen, section.getEntryName(i).length());
        }
    }
    // Example: if the longest name is "Default time zone" (17 characters), maxlen becomes 21, and
    // "Java VM" (7) is followed by 14 spaces after its colon, so every value starts in the same
    // column.
    maxlen += 4;

    it = m_sections.iterator();
    while (it.hasNext())
    {

        section = it.next();
        out.print(section.getTitle());
        out.println(':');

        for (int i = 0; i < section.getNumEntries(); ++i)
        {
            String  name = section.getEntryName(i);
            out.print(' ');
            out.print(name);
            out.print(':');
            int padding = maxlen - name.length();
            for (int j = 0; j < padding; ++j)
            {
                out.print(' ');
            }
            out.println(section.getEntryValue(i));
        }
        out.flush();
    }

    out.println(HR);
    out.flush();

    // An empty manifest section is skipped entirely, so reading failures simply produce no
    // manifest block.
    if (manifest != null && manifest.getNumEntries() != 0)
    {
        out.println(center(manifest.getTitle()));
        out.println(HR);
        out.flush();

        for (int i = 0; i < manifest.getNumEntries(); ++i)
        {
            String  name = manifest.getEntryName(i);
            if (name != null && name.length() > 0)
            {
                out.print(name);
                out.print(": ");
            }
            out.println(manifest.getEntryValue(i));
        }
        out.println(HR);
        out.flush();
    }
}

/**
 * Builds a two-column GridBagLayout window: each row has a grey name cell using nameConstraints
 * and a value cell using valueConstraints. Because the value constraints end the row, components
 * must be added strictly in name/value pairs. Closing the window or pressing Close ends the whole
 * JVM.
 */
private void printToWindow(Section manifest)
{
    Label label;
    Picture picture;
    TextArea text;
    Panel panel;
    Button button;
    Frame frame;
    GridBagLayout layout;
    GridBagConstraints nameConstraints;
    GridBagConstraints valueConstraints;

    Font title_font = new Font("Helvetica", Font.BOLD, 16);
    Font header_font = new Font("Helvetica", Font.BOLD, 14);
    Font normal_font = new Font("Helvetica", Font.PLAIN, 12);

    frame = new Frame(m_product_name);
    // Closing the frame calls System.exit(0), terminating the JVM rather than just disposing the
    // window.
    class WindowHandler extends java.awt.event.WindowAdapter
    {
        public void windowClosing(java.awt.event.WindowEvent evt)
        {
            System.exit(0);
        }
    }
    frame.addWindowListener(new WindowHandler());

    frame.setBackground(m_white);
    frame.setFont(title_font);

    // Without a gridwidth setting, nameConstraints places each component in the next cell of the
    // current row, the left column here.
    nameConstraints = new GridBagConstraints();
    nameConstraints.fill = GridBagConstraints.BOTH;
    nameConstraints.weightx = 1.0;
    nameConstraints.anchor = GridBagConstraints.WEST;
    nameConstraints.gridheight = 1;
    nameConstraints.insets = new Insets(0, 0, 0, 0);

    valueConstraints = new GridBagConstraints();
    valueConstraints.fill = GridBagConstraints.BOTH;
    valueConstraints.weightx = 1.0;
    // REMAINDER makes each value cell the last in its row, so the next name cell starts a new row.
    valueConstraints.gridwidth = GridBagConstraints.REMAINDER;
    valueConstraints.anchor = GridBagConstraints.WEST;
    valueConstraints.gridheight = 1;
    valueConstraints.insets = new Insets(0, 0, 0, 0);

    layout = new GridBagLayout();
    frame.add(panel = new Panel(layout), BorderLayout.CENTER);

    // Header row: the first picture sits in the name column on grey, and the second fills the rest
    // of that row.
    panel.add(picture = new Picture(father_son_gif, Picture.CENTER));
    picture.setBackground(m_grey);
    layout.setConstraints(picture, nameConstraints);

    // GridBagLayout.setConstraints stores a copy of the constraints, so temporarily anchoring the
    // second picture to NORTH and restoring WEST afterwards affects only that picture.
    valueConstraints.anchor = GridBagConstraints.NORTH;
    panel.add(picture = new Picture(slogan_gif, Picture.CENTER));
    layout.setConstraints(picture, valueConstraints);
    valueConstraints.anchor = GridBagConstraints.WEST;
    // An orange spacer in the name column pairs with the product title to form one orange banner
    // row.
    panel.add(label = new Label("   ", Label.CENTER));
    label.setFont(header_font);
    label.setBackground(m_orange);
    layout.setConstraints(label, nameConstraints);
    panel.add(label = new Label(m_product_name, Label.CENTER));
    label.setFont(title_font);
    label.setForeground(m_grey);
    label.setBackground(m_orange);
    layout.setConstraints(label, valueConstraints);
    // blank line after product info
    panel.add(label = new Label("   ", Label.LEFT));
    label.setBackground(m_grey);
    layout.setConstraints(label, nameConstraints);
    panel.add(label = new Label(m_copyright, Label.CENTER));
    label.setFont(normal_font);
    label.setForeground(m_grey);
    layout.setConstraints(label, valueConstraints);

    // Each section contributes a title row, with the title on grey and an empty value cell,
    // followed by one row per entry.
    Iterator<Section> it = m_sections.iterator();
    while (it.hasNext())
    {
        Section section = it.next();
        panel.add(label = new Label(' ' + section.getTitle(), Label.LEFT));
        label.setFont(header_font);
        label.setBackground(m_grey);
        label.setForeground(m_white);
        layout.setConstraints(label, nameConstraints);
        //Invisible line
        panel.add(label = new Label(" ", Label.LEFT));
        layout.setConstraints(label, valueConstraints);
        label.setBackground(m_white);
        label.setForeground(m_grey);

        for (int i = 0; i < section.getNumEntries(); ++i)
        {
            String  name = section.getEntryName(i);
            String  value = section.getEntryValue(i);
            panel.add(label = new Label("   " + name + ':', Label.LEFT));
            label.setFont(normal_font);
            label.setBackground(m_grey);
            label.setForeground(m_white);
            layout.setConstraints(label, nameConstraints);
            // Values up to 100 characters go in a single-line Label; longer ones go in a read-only
            // four-row TextArea with a vertical scrollbar so they do not stretch the fixed-size
            // window.
            if (value.length() <= 100)
            {
                panel.add(label = new Label(value, Label.LEFT));
                label.setFont(normal_font);
                label.setBackground(m_white);
                label.setForeground(m_grey);
                layout.setConstraints(label, valueConstraints);
            }
            else
            {
                // One column keeps the text area's preferred width small, so the column width is
                // set by the other cells and BOTH fill stretches it to match.
                text = new TextArea(value, 4, 1, TextArea.SCROLLBARS_VERTICAL_ONLY);
                panel.add(text);
                layout.setConstraints(text, valueConstraints);
                text.setFont(normal_font);
                text.setBackground(m_white);
                text.setForeground(m_grey);
                text.setEditable(false);
            }
        }
    }

    // The manifest is shown as one text block: all rows are joined into one string, with nameless
    // rows written without a prefix, and placed in a read-only TextArea.
    if (manifest != null && manifest.getNumEntries() > 0)
    {
        // line.separator gives the platform's line ending for joining the rows.
        String CRLF = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < manifest.getNumEntries(); ++i)
        {
            String  name = manifest.getEntryName(i);
            if (name != null && name.length() > 0)
            {
                sb.append(name).append(": ");
            }
            sb.append(manifest.getEntryValue(i)).append(CRLF);
        }

        panel.add(label = new Label(' ' + manifest.getTitle(), Label.LEFT));
        label.setFont(header_font);
        label.setBackground(m_grey);
        label.setForeground(m_white);
        layout.setConstraints(label, nameConstraints);
        //Invisible line
        panel.add(label = new Label(" ", Label.LEFT));
        label.setBackground(m_white);
        label.setForeground(m_grey);
        layout.setConstraints(label, valueConstraints);
        //Invisible line
        panel.add(label = new Label("   ", Label.LEFT));
        label.setFont(header_font);
        label.setBackground(m_grey);
        label.setForeground(m_white);
        layout.setConstraints(label, nameConstraints);

        // The no-size TextArea constructor lets the text and toolkit choose rows and columns, with
        // scrollbars for long manifests.
        panel.add(text = new TextArea(sb.toString()));
        layout.setConstraints(text, valueConstraints);
        text.setFont(normal_font);
        text.setBackground(m_white);
        text.setForeground(m_grey);
        text.setEditable(false);
    }

    // The panel variable is reused for a separate orange button bar docked at the bottom of the
    // frame.
    panel = new Panel(new FlowLayout());
    panel.setBackground(m_orange);
    frame.add(panel, BorderLayout.SOUTH);

    button = new Button(" Close ");
    button.setBackground(m_grey);
    button.setForeground(m_white);
    panel.add(button);
    // The Close button also exits the JVM, the same as closing the window.
    button.addActionListener(new java.awt.event.ActionListener()
    {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
            System.exit(0);
        }
    });

    // The frame cannot be resized; pack computes the size from every component's preferred size
    // before the window is shown.
    frame.setResizable(false);
    frame.pack();
    frame.setSize(frame.getPreferredSize());
    frame.setVisible(true);
}
}
