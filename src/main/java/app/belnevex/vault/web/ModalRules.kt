/*
 * Builds JavaScript for a WebView that finds a popup on the page and then reports on it, repairs
 * how it is drawn or tries to close it. Every snippet is the same JS function in CORE, called with
 * a different mode string. The JS first collects open dialogs and aria-modal elements, then
 * hit-tests the centre and corners of the viewport for fixed or sticky layers that cover at least
 * 60% of the screen. From these it finds a panel and its backdrop, and it picks the candidate
 * under the centre point. In detect mode the JS returns an eight-field line separated by '|'; the
 * host decodes the evaluateJavascript result with unjson and then with parse to get a ModalInfo.
 * Each call re-runs detection from scratch, and closeJs takes the entries of closeSteps in turn,
 * but render mode forces opacity only on an element that stayed transparent for at least 800 ms
 * between calls, and it stops jQuery animations only when they were also seen on the previous
 * call, so render must be run more than once.
 */
package app.belnevex.vault.web

import kotlin.math.min

/**
 * Правила распознавания и закрытия всплывающих окон на странице в WebView. Один и тот же JS-код ([CORE])
 * запускается в разных режимах: диагноз, починка отрисовки, отладочная сводка и три способа закрыть окно.
 */
object ModalRules {

    /**
     * Код оракула. `mode`: `detect` — строка-диагноз «N|blocking|тип|поля|кнопки|закрыть|фрейм|подложка»,
     * `render` — починка отрисовки окна, `probe` — отладочная сводка, `esc`/`button`/`backdrop` — способы
     * закрыть окно. Если окна нет, возвращает `'0'`.
     */
    private val CORE = """
        function(mode){try{
        var W=window.innerWidth,H=window.innerHeight,doc=document;
        if(!W||!H||!doc.body)return '0';
        function st(e){return getComputedStyle(e)}
        function par(e){return e.parentElement||(e.parentNode&&e.parentNode.host)||null}
        function inside(a,b){while(b){if(a===b)return true;b=par(b)}return false}
        function shown(e){if(!e||!e.getBoundingClientRect)return false;var s=st(e);
         if(s.display=='none'||s.visibility=='hidden'||parseFloat(s.opacity)<0.05)return false;
         var r=e.getBoundingClientRect();return r.width>8&&r.height>8&&r.bottom>0&&r.right>0&&r.top<H&&r.left<W}
        function area(e){var r=e.getBoundingClientRect();var w=Math.max(0,Math.min(r.right,W)-Math.max(r.left,0));
         var h=Math.max(0,Math.min(r.bottom,H)-Math.max(r.top,0));return w*h/(W*H)}
        function fixedUp(e){while(e&&e!==doc.body&&e!==doc.documentElement){var p=st(e).position;
         if(p=='fixed'||p=='sticky')return e;e=par(e)}return null}
        function hit(x,y){var list=doc.elementsFromPoint(x,y);var top=list[0];var g=0;
         while(top&&top.shadowRoot&&g++<10){var inner=top.shadowRoot.elementsFromPoint(x,y);if(!inner.length||inner[0]===top)break;top=inner[0]}
         return {top:top,list:list}}
        var roots=[doc];
        (function walk(r,d){if(d>6)return;var a=r.querySelectorAll('*');for(var i=0;i<a.length;i++){if(a[i].shadowRoot){roots.push(a[i].shadowRoot);walk(a[i].shadowRoot,d+1)}}})(doc,0);
        function qa(sel){var out=[];roots.forEach(function(r){var a=r.querySelectorAll(sel);for(var i=0;i<a.length;i++)out.push(a[i])});return out}
        function qin(c,sel){var out=[];if(!c)return out;if(c.matches&&c.matches(sel))out.push(c);
         roots.forEach(function(r){var a=r.querySelectorAll(sel);for(var i=0;i<a.length;i++)if(a[i]!==c&&inside(c,a[i]))out.push(a[i])});return out}
        var cands=[];
        qa('dialog[open],[role=dialog],[role=alertdialog],[aria-modal=true]').forEach(function(e){
         if(!shown(e))return;var modal=e.getAttribute('aria-modal')=='true';
         if(e.tagName=='DIALOG'){try{modal=modal||e.matches(':modal')}catch(x){}}
         if(cands.some(function(c){return inside(c.el,e)}))return;
         cands=cands.filter(function(c){return !inside(e,c.el)});
         cands.push({el:e,blocking:modal,backdrop:null})});
        var center=hit(W/2,H/2);var panel=center.top?fixedUp(center.top):null;var backdrop=null,bpt=null;
        [[0.06,0.06],[0.94,0.94],[0.06,0.94],[0.94,0.06]].some(function(p){var h=hit(W*p[0],H*p[1]);var f=h.top?fixedUp(h.top):null;
         if(f&&area(f)>=0.6){backdrop=f;bpt=[W*p[0],H*p[1],h.top];return true}return false});
        function controls(c){return qin(c,'input,select,textarea,button,a[href],[role=button]').filter(shown).length}
        // Соседнее окно ищем, только если в центре пустая подложка (без полей и кнопок), иначе окно уже найдено
        if(panel&&area(panel)>=0.6&&!controls(panel)){var best=null,ba=0;
         [0.2,0.5,0.8].forEach(function(fx){for(var fy=0.04;fy<0.97;fy+=0.04){
          var h=hit(W*fx,H*fy);var f=h.top?fixedUp(h.top):null;
          if(f&&f!==panel&&!inside(panel,f)&&!inside(f,panel)){var a=area(f);if(a>=0.01&&a<0.6&&a>ba){ba=a;best=f}}}});
         if(!best)cands.forEach(function(c){if(!best&&!inside(panel,c.el)&&!inside(c.el,panel)&&fixedUp(c.el))best=c.el});
         if(best){if(!backdrop){backdrop=panel;bpt=[W/2,H/2,center.top]}panel=best}}
        function behind(list,a,b){for(var i=0;i<list.length;i++){var e=list[i];if(e===doc.body||e===doc.documentElement)continue;
         if(a&&(inside(a,e)||inside(e,a)))continue;if(b&&(inside(b,e)||inside(e,b)))continue;return true}return false}
        if(panel&&area(panel)>=0.03&&(backdrop||area(panel)>=0.6)&&behind(center.list,panel,backdrop)){
         var rel=cands.filter(function(c){return inside(c.el,panel)||inside(panel,c.el)||(backdrop&&inside(backdrop,c.el))});
         if(rel.length){rel.forEach(function(c){c.blocking=true;c.backdrop=backdrop})}
         else cands.push({el:panel,blocking:true,backdrop:backdrop})}
        if(!cands.length)return '0';
        var top=null;for(var i=0;i<cands.length;i++){if(center.top&&inside(cands[i].el,center.top)){top=cands[i];break}}
        if(!top)top=cands.filter(function(c){return c.blocking})[0]||cands[0];
        var el=top.el;
        function clean(t){return (t||'').replace(/[|;,\n\r]+/g,' ').replace(/\s+/g,' ').trim().slice(0,30)}
        function lab(e){var t=e.getAttribute('aria-label')||e.innerText||e.value||e.getAttribute('title')||'';
         if(!clean(t)){var s=e.querySelector&&e.querySelector('[aria-label],[title]');if(s)t=s.getAttribute('aria-label')||s.getAttribute('title')}
         return clean(t)}
        var CLOSE=/^(x|×|✕|✖|╳|⨯)${'$'}|close|закры|dismiss|cancel|отмен|не сейчас|not now|no thanks|нет, спасибо|пропуст|skip|later|позже/i;
        var SUBMIT=/войти|вход|log ?in|sign ?in|продолж|continue|далее|next|отправ|submit|подтверд|confirm|принять|принима|accept|соглас|agree|^ok${'$'}|^ок${'$'}|мне есть|i am 18|i'm 18|enter/i;
        function fkind(f){var t=(f.getAttribute('type')||f.tagName).toLowerCase();
         if(t=='hidden'||t=='submit'||t=='button'||t=='image'||t=='reset')return null;
         if(t=='password')return 'пароль';if(t=='checkbox'||t=='radio')return 'флажок';if(f.tagName=='SELECT')return 'список';
         var l=f.labels&&f.labels[0]?f.labels[0].innerText:'';
         var h=((f.getAttribute('autocomplete')||'')+' '+(f.name||'')+' '+(f.id||'')+' '+(f.getAttribute('placeholder')||'')+' '+(f.getAttribute('aria-label')||'')+' '+l).toLowerCase();
         if(/one-time-code|otp|sms|код/.test(h))return 'код';
         if(t=='email'||t=='tel'||/user|login|email|e-mail|mail|логин|почт|телефон|phone/.test(h))return 'логин';
         if(f.tagName=='TEXTAREA')return 'текст';return 'поле'}
        var fields=[];qin(el,'input,select,textarea').forEach(function(f){if(!shown(f)||f.disabled)return;var k=fkind(f);if(k)fields.push(k)});
        var scope=[el];if(top.backdrop&&top.backdrop!==el&&!inside(el,top.backdrop))scope.push(top.backdrop);
        var btns=[],seen=[],closeBtn=null;
        scope.forEach(function(s){qin(s,'button,[role=button],input[type=submit],input[type=button],a[role=button],a[href],[aria-label]').forEach(function(b){
         if(seen.indexOf(b)>=0||!shown(b))return;var tag=b.tagName;
         if(tag=='TEXTAREA'||tag=='SELECT'||(tag=='INPUT'&&!/^(submit|button|reset)${'$'}/i.test(b.type||'')))return;
         if(tag=='A'&&!b.getAttribute('role')&&!CLOSE.test(lab(b))&&!SUBMIT.test(lab(b)))return;
         if(tag!='BUTTON'&&tag!='INPUT'&&tag!='A'&&!b.getAttribute('role')&&!CLOSE.test(b.getAttribute('aria-label')||''))return;
         seen.push(b);var t=lab(b)||'(значок)';if(btns.length<8)btns.push(t);
         if(!closeBtn&&(CLOSE.test(t)||CLOSE.test(b.getAttribute('title')||'')))closeBtn=b})});
        var txt=(el.innerText||'').slice(0,3000).toLowerCase();
        var kind=fields.indexOf('пароль')>=0?'вход':
         (fields.indexOf('логин')>=0&&/войти|вход|log ?in|sign ?in|авториз|аккаунт|account/.test(txt))?'вход':
         /cookie|куки|cookies|персональных данных/.test(txt)?'cookie':
         /18\+|18 лет|18 years|over 18|возраст|adult|взросл|age verification/.test(txt)?'возраст':
         /подпис|subscribe|newsletter|рассылк/.test(txt)?'подписка':fields.length?'форма':'окно';
        var frame='';var fr=qin(el,'iframe').filter(function(f){return shown(f)&&area(f)>=area(el)*0.3})[0];
        if(fr){var same=false;try{same=!!fr.contentDocument}catch(x){}frame=same?'тот же сайт':'другой сайт'}
        if(mode=='detect')return cands.length+'|'+(top.blocking?1:0)+'|'+kind+'|'+fields.join(',')+'|'+btns.join(';')+'|'+(closeBtn?lab(closeBtn):'')+'|'+frame+'|'+(top.backdrop?1:0);
        function mainField(){return qin(el,'input[type=password]').filter(shown)[0]||qin(el,'input,select,textarea,button').filter(shown)[0]||el}
        if(mode=='render'){
         if(!top.blocking)return 'none';
         var did=[];var chainEls=[];var e=mainField();
         while(e&&e!==doc.body&&e!==doc.documentElement){chainEls.push(e);e=par(e)}
         if(window.jQuery){try{var an=chainEls.filter(function(x){return jQuery(x).is(':animated')});
          if(an.length&&top.el[Symbol.for('ovi.anim')]){jQuery(an).stop(true,true);did.push('анимация')}top.el[Symbol.for('ovi.anim')]=an.length>0}catch(x){}}
         var LK=Symbol.for('ovi.lowop');var now=Date.now();
         chainEls.forEach(function(x){var s=st(x);
          if(parseFloat(s.opacity)<0.99||s.visibility=='hidden'){
           if(!x[LK])x[LK]=now;
           else if(now-x[LK]>=800){x.style.setProperty('opacity','1','important');x.style.setProperty('visibility','visible','important');
            if(did.indexOf('прозрачность')<0)did.push('прозрачность')}}
          else x[LK]=0;
          var bf=s.backdropFilter||s.webkitBackdropFilter||'none';
          if(kind=='вход'&&s.position=='fixed'&&bf!='none'&&area(x)>=0.6){
           x.style.setProperty('backdrop-filter','none','important');x.style.setProperty('-webkit-backdrop-filter','none','important');
           if(did.indexOf('размытие')<0)did.push('размытие')}});
         // Обрезка: поле есть по размерам, но в его точке сверху другое (например, подложка), потому что
         // обёртка окна получила нулевую высоту и обрезает форму (fancyBox 2 в WebView). Обёрткам между полем
         // и полноэкранной подложкой, которые не вмещают поле, даём высоту по содержимому. Правилом со
         // !important в стиле страницы, чтобы скрипт сайта не вернул высоту 0 при пересчёте (клавиатура, поворот).
         var mf=chainEls[0];
         if(mf&&mf!==el){var fr0=mf.getBoundingClientRect();var hh0=hit(fr0.left+fr0.width/2,fr0.top+fr0.height/2).top;
          if(fr0.width>0&&fr0.height>0&&!(hh0&&(hh0===mf||inside(mf,hh0)))){var marked=0;
           for(var k=1;k<chainEls.length;k++){var x=chainEls[k];var xs=st(x);var xr=x.getBoundingClientRect();
            if(xs.position=='fixed'&&area(x)>=0.6&&xr.top<=fr0.top&&xr.bottom>=fr0.bottom)break;
            if(xr.height<fr0.height||xr.bottom<fr0.bottom-1||xr.top>fr0.top+1){
             if(!x.hasAttribute('data-ovi-fix')){x.setAttribute('data-ovi-fix',xs.position=='fixed'?'fixed':'box');marked++}}}
           if(marked){var sid='ovi-fix-style';if(!doc.getElementById(sid)){var so=doc.createElement('style');so.id=sid;
             so.textContent='[data-ovi-fix]{height:auto!important;min-height:0!important;max-height:none!important;overflow:visible!important}'+
              '[data-ovi-fix=fixed]{max-height:100%!important;overflow-y:auto!important;overflow-x:hidden!important}';
             (doc.head||doc.documentElement).appendChild(so)}
            did.push('обрезка')}}}
         return did.length?'done:'+did.join(','):'none'}
        if(mode=='probe'){
         var RK=Symbol.for('ovi.raf');var R=window[RK];
         if(!R){R=window[RK]={n:0,t:Date.now()};(function f(){R.n++;if(R.n<120)requestAnimationFrame(f)})()}
         var n=mainField();var rr=n.getBoundingClientRect();var hh=hit(rr.left+rr.width/2,rr.top+rr.height/2).top;
         var parts=['скрыта='+doc.hidden,'кадры='+R.n+' за '+(Date.now()-R.t)+' мс','экран='+W+'x'+H,
          'jQuery='+(window.jQuery?jQuery.fn.jquery+(jQuery.fx&&jQuery.fx.off?' fx выкл':''):'нет'),
          'поверх поля='+(hh?hh.tagName+'.'+String(hh.className).split(' ')[0].slice(0,25):'ничего')+(hh&&inside(n,hh)?' (само поле)':'')];
         var q=n,i=0;while(q&&q!==doc.documentElement&&i++<10){var s2=st(q);var b2=q.getBoundingClientRect();
          parts.push(q.tagName+'.'+String(q.className).split(' ')[0].slice(0,22)+' op='+s2.opacity+(s2.visibility!='visible'?' '+s2.visibility:'')+
           (s2.transform!='none'?' transform':'')+(s2.backdropFilter&&s2.backdropFilter!='none'?' blur':'')+(s2.filter!='none'?' filter':'')+
           ' '+s2.position+' '+Math.round(b2.left)+','+Math.round(b2.top)+' '+Math.round(b2.width)+'x'+Math.round(b2.height)+
           (window.jQuery&&jQuery(q).is(':animated')?' анимация':''));
          q=par(q)}
         return parts.join(' ; ').replace(/[|\n\r]/g,' ')}
        if(mode=='esc'){var t=doc.activeElement||doc.body;
         ['keydown','keyup'].forEach(function(ty){var o={key:'Escape',code:'Escape',keyCode:27,which:27,bubbles:true,cancelable:true,composed:true};
          t.dispatchEvent(new KeyboardEvent(ty,o));if(t!==doc.body)doc.body.dispatchEvent(new KeyboardEvent(ty,o));doc.dispatchEvent(new KeyboardEvent(ty,o))});
         if(el.tagName=='DIALOG'&&el.open){var ev=new Event('cancel',{cancelable:true});if(el.dispatchEvent(ev))el.close()}
         return 'done'}
        function press(target,x,y){var o={bubbles:true,cancelable:true,composed:true,view:window,clientX:x,clientY:y,button:0};
         try{target.dispatchEvent(new PointerEvent('pointerdown',o))}catch(e){}target.dispatchEvent(new MouseEvent('mousedown',o));
         try{target.dispatchEvent(new PointerEvent('pointerup',o))}catch(e){}target.dispatchEvent(new MouseEvent('mouseup',o));
         target.dispatchEvent(new MouseEvent('click',o))}
        if(mode=='button'){if(!closeBtn)return 'none';var r=closeBtn.getBoundingClientRect();press(closeBtn,r.left+r.width/2,r.top+r.height/2);return 'done'}
        if(mode=='backdrop'){if(!top.backdrop||!bpt||(bpt[2]!==top.backdrop&&inside(el,bpt[2])))return 'none';press(bpt[2],bpt[0],bpt[1]);return 'done'}
        return '0'}catch(err){return mode=='detect'?'0':'none'}}
    """.trimIndent()

    /** Прокручивает элемент с фокусом (в том числе внутри теневых корней) в центр экрана. */
    const val SCROLL_TO_FOCUSED = "(function(){try{var a=document.activeElement;\n" +
        "while(a&&a.shadowRoot&&a.shadowRoot.activeElement)a=a.shadowRoot.activeElement;\n" +
        "if(a&&a!==document.body&&a!==document.documentElement&&a.scrollIntoView){" +
        "a.scrollIntoView({block:'center',inline:'nearest'});return 'ok'}}catch(e){}return ''})()"

    /** Способы закрыть окно в порядке попыток. */
    val closeSteps = listOf("esc", "button", "backdrop")

    /**
     * Разбор строки оракула «N|blocking|тип|поля|кнопки|кнопка закрытия|фрейм|подложка» в [ModalInfo],
     * либо `null`, если окна нет или строка неполная.
     */
    fun parse(s: String?): ModalInfo? {
        // A null or blank string, which is what unjson returns for anything that was not a quoted
        // string, means there is no report. The JS answer '0' is not blank, so the field-count
        // check below rejects it.
        if (s.isNullOrBlank()) return null
        // The JS clean() function turns '|', ';', ',' and line breaks in labels into spaces, so
        // splitting on '|' gives the eight fields in order and no label spills into the next
        // field.
        val p = s.split('|')
        // The no-modal answer "0", and the '0' that detect returns on an exception, split into a
        // single part and stop here. Any parts after the eighth are ignored.
        if (p.size < 8) return null
        // The count must parse as an integer greater than zero, otherwise the whole report is
        // treated as absent.
        val count = p[0].toIntOrNull()?.takeIf { it > 0 } ?: return null
        // Example: "2|1|вход|логин,пароль|Войти;Закрыть|Закрыть||1" gives count 2, blocking true,
        // kind "вход", fields [логин, пароль], buttons [Войти, Закрыть], closeLabel "Закрыть", an
        // empty frame and hasBackdrop true. An empty list field becomes an empty list because
        // blank pieces are dropped, and only an exact "1" counts as true.
        return ModalInfo(
            count = count,
            blocking = p[1] == "1",
            kind = p[2].ifBlank { "окно" },
            fields = p[3].split(',').map { it.trim() }.filter { it.isNotEmpty() },
            buttons = p[4].split(';').map { it.trim() }.filter { it.isNotEmpty() },
            closeLabel = p[5].trim(),
            frame = p[6].trim(),
            hasBackdrop = p[7] == "1",
        )
    }

    /**
     * Снимает JSON-кавычки и экранирование с результата `evaluateJavascript`. Если это не строка в кавычках,
     * возвращает пустую строку; неизвестная или неполная escape-последовательность оставляет символ как есть.
     */
    fun unjson(raw: String?): String {
        // A missing result decodes to an empty string, which parse then treats as no modal.
        if (raw == null) return ""
        // Whitespace around the result is dropped before the quote check.
        val t = raw.trim()
        // Anything not wrapped in double quotes decodes to the empty string, for example an
        // unquoted null or number result, or a single quote character on its own.
        if (t.length < 2 || !t.startsWith("\"") || !t.endsWith("\"")) return ""
        // Only the outer quotes are removed here; quotes inside the text are still escaped and the
        // loop handles them.
        val inner = t.substring(1, t.length - 1)
        // Decoding never makes the text longer, because each escape shrinks to at most its own
        // length, so the input length is enough capacity.
        val out = StringBuilder(inner.length)
        var i = 0
        // The index is moved by hand because one step uses one, two or six input characters.
        while (i < inner.length) {
            val c = inner[i]
            // Plain characters, and a backslash that is the last character, are copied unchanged
            // and use one position.
            if (c != '\\' || i + 1 >= inner.length) { out.append(c); i++; continue }
            // The character after the backslash chooses the replacement, and the escape letters
            // map to their JSON meanings.
            when (val n = inner[i + 1]) {
                '"' -> out.append('"'); '\\' -> out.append('\\'); '/' -> out.append('/')
                'b' -> out.append('\b'); 'f' -> out.append('\u000C'); 'n' -> out.append('\n')
                'r' -> out.append('\r'); 't' -> out.append('\t')
                'u' -> {
                    val hex = inner.substring(i + 2, min(i + 6, inner.length))
                    // Only a full group of four characters is parsed as hexadecimal; a shorter
                    // group or non-hex text gives null.
                    val cp = if (hex.length == 4) hex.toIntOrNull(16) else null
                    if (cp != null) { out.append(cp.toChar()); i += 6; continue }
                    out.append('u')
                }
                else -> out.append(n)
            }
            // Every two-character escape uses up the backslash and the letter after it, including
            // an unknown one such as "\q", which becomes "q".
            i += 2
        }
        // The result is the string the JS function returned, ready for parse.
        return out.toString()
    }

    /** Диагноз окна на странице: строка для [parse] или `'0'`. */
    fun detectJs(): String = "($CORE)('detect')"

    /** Починка отрисовки блокирующего окна: `done:…` со списком сделанного или `none`. */
    fun repairRenderingJs(): String = "($CORE)('render')"

    /** Отладочная сводка о поле окна и его обёртках. */
    fun probeJs(): String = "($CORE)('probe')"

    /** Один шаг закрытия окна из [closeSteps]. */
    fun closeJs(step: String): String = "($CORE)('$step')"

    /** Разобранный диагноз оракула. */
    data class ModalInfo(
        val count: Int,
        val blocking: Boolean,
        /** Тип: «вход», «cookie», «возраст», «подписка», «форма», «окно». */
        val kind: String,
        /** Поля для ввода: «логин», «пароль», «код», «список», «флажок», «текст», «поле». */
        val fields: List<String>,
        val buttons: List<String>,
        val closeLabel: String,
        /** Фрейм с окном: «тот же сайт» / «другой сайт», иначе пусто. */
        val frame: String,
        /** Есть подложка, кликом по которой можно попробовать закрыть окно. */
        val hasBackdrop: Boolean
    ) {
        /** Подпись содержимого: отличает одно окно от другого по тому, что в нём. */
        val signature: String
            get() = kind + "|" + fields.joinToString(",") + "|" + buttons.joinToString(";")

        /** Короткое описание окна: тип, поля, кнопки и как его закрыть. */
        fun describe(): String = buildString {
            // The description always starts with the kind. For the report in the parse example it
            // reads "вход, окон: 2; поля: логин, пароль; кнопки: Войти, Закрыть; закрыть:
            // «Закрыть»".
            append(kind)
            // Only a non-blocking modal gets the note that the page behind it stays usable; a
            // blocking one adds nothing here.
            if (!blocking) append(" (фон доступен)")
            // The count appears only when the detector found more than one candidate.
            if (count > 1) append(", окон: $count")
            // Each part from here on is added only when it has content, so a modal with no fields,
            // buttons, close label or frame is described by its kind alone.
            if (fields.isNotEmpty()) append("; поля: ${fields.joinToString(", ")}")
            // The JS reports at most eight button labels, and an icon-only button shows up as
            // "(значок)".
            if (buttons.isNotEmpty()) append("; кнопки: ${buttons.joinToString(", ")}")
            // closeLabel is the label of the first visible button whose text or title matched the
            // close pattern in detect; it is empty when no button matched.
            if (closeLabel.isNotEmpty()) append("; закрыть: «$closeLabel»")
            // The frame is set only when a visible iframe inside the modal covers at least 30% of
            // the modal's on-screen area.
            if (frame.isNotEmpty()) append("; во фрейме: $frame")
        }
    }
}
