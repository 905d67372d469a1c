/*
 * Holds the data of one challenge ("reto") and lets Android pass it between components as a
 * Parcelable. A caller builds it with the String id constructor and fills the rest through
 * setters, or Android rebuilds it from a Parcel through CREATOR. writeToParcel writes a fixed
 * sequence of fields and the Parcel constructor reads that same sequence back, so that sequence,
 * not the order of declarations, is the stored format. pruebas, tipo and size are not in that
 * sequence, so a copy rebuilt from a Parcel has them as null and 0.
 */
package com.mibelia.tvimc.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.mibelia.tvimc.Customs.Notificacion;

/**
 * Only fields declared in this class go through writeToParcel, which does not call any
 * Notificacion method, so state held by Notificacion is not written here.
 */
public class RetoPremio extends Notificacion implements Parcelable{
    /**
     * Key passed to the String constructor; it is also the first value written to and read from
     * the parcel.
     */
    private String id;
    private String img;
    private int puntos;
    private String titulo;
    private String brand;
    /**
     * Stored as an int, but in the parcel it comes after desc, not next to brand.
     */
    private int   brand_id;
    private String desc;
    private String msg_social;//Texto de puntos que se comparte en las redes sociales
    private String ranking;
    private String time;
    private int num_acciones;//numero acciones
    private String msg_fin;
    private String ipmsg;
    private int user_points; // puntos totales de user.
    private int recurrencia;
    private int secreto;
    private int acabado;
    /**
     * Kept as a String rather than a boolean, and parcelled right after time.
     */
    private String participando;
    private String lang; //idioma por defecto....
    private String msg_fin_reto; //mostramos mensaje de finalizar reto.
    private int status;
    private int canplay;
    private int playFlag;
    private int newFlag;
    private String cupon;
    private int seguidor;
    /**
     * Paired with data_cartel_informacion, declared further down; the two are written one after
     * the other, int first.
     */
    private int cartel_informacion;
    private String carteles_extra;
    private int tiene_info_extra;
    private String tipo_reto;
    private String siguiente_reto;
    private String msg_final;
    private String urlfin;


    /**
     * Not written to the parcel, so it is null in any copy created by CREATOR.
     */
    private Prueba[] pruebas;

    public int getUsuario_apuntado() {
        return usuario_apuntado;
    }

    public void setUsuario_apuntado(int usuario_apuntado) {
        this.usuario_apuntado = usuario_apuntado;
    }

    public int getSecuencial() {
        return secuencial;
    }

    public void setSecuencial(int secuencial) {
        this.secuencial = secuencial;
    }

    /**
     * usuario_apuntado and secuencial are parcelled right after puntos_msg; tipo, declared with
     * them, is not parcelled.
     */
    private int usuario_apuntado;
    private int secuencial;
    private int tipo;

    /**
     * Returns the stored array itself, so changing its elements changes this object.
     */
    public Prueba[] getPruebas() {
        return pruebas;
    }

    /**
     * Keeps the given reference without copying; null is accepted and simply stored.
     */
    public void setPruebas(Prueba[] pruebas) {
        this.pruebas = pruebas;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    /**
     * Holds whatever a caller sets; nothing here keeps it equal to pruebas.length, and it is not
     * parcelled, so it reads 0 after unparcelling.
     */
    private int size;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getMsg_fin() {
        return msg_fin;
    }

    public void setMsg_fin(String msg_fin) {
        this.msg_fin = msg_fin;
    }

    public String getIpmsg() {
        return ipmsg;
    }

    public void setIpmsg(String ipmsg) {
        this.ipmsg = ipmsg;
    }

    public int getUser_points() {
        return user_points;
    }

    public void setUser_points(int user_points) {
        this.user_points = user_points;
    }

    public int getRecurrencia() {
        return recurrencia;
    }

    public void setRecurrencia(int recurrencia) {
        this.recurrencia = recurrencia;
    }

    public int getSecreto() {
        return secreto;
    }

    public void setSecreto(int secreto) {
        this.secreto = secreto;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getMsg_fin_reto() {
        return msg_fin_reto;
    }

    public void setMsg_fin_reto(String msg_fin_reto) {
        this.msg_fin_reto = msg_fin_reto;
    }

    public int getNum_acciones() {
        return num_acciones;
    }

    public void setNum_acciones(int num_acciones) {
        this.num_acciones = num_acciones;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSubtitulo() {
        return subtitulo;
    }

    public void setSubtitulo(String subtitulo) {
        this.subtitulo = subtitulo;
    }

    /**
     * Declared after its accessors but parcelled early, right after participando.
     */
    private String subtitulo;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getBrand_id() {
        return brand_id;
    }

    public String getParticipando() {
        return participando;
    }

    public void setParticipando(String participando) {
        this.participando = participando;
    }

    public void setBrand_id(int brand_id) {
        this.brand_id = brand_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets only id; every other String stays null and every int stays 0 until a setter runs.
     * Notificacion's no-argument constructor runs implicitly first.
     */
    public RetoPremio(String id){
        this.id=id;
    }


    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public int getPuntos() {
        return puntos;
    }

    public void setPuntos(int puntos) {
        this.puntos = puntos;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMsg_social() {
        return msg_social;
    }

    public void setMsg_social(String msg_social) {
        this.msg_social = msg_social;
    }

    public String getRanking() {
        return ranking;
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }


    /**
     * Returns 0 because the parcel holds only strings and ints, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getAcabado() {
        return acabado;
    }

    public void setAcabado(int acabado) {
        this.acabado = acabado;
    }

    public int getPlayFlag() {
        return playFlag;
    }

    public void setPlayFlag(int playFlag) {
        this.playFlag = playFlag;
    }

    public int getNewFlag() {
        return newFlag;
    }

    public void setNewFlag(int newFlag) {
        this.newFlag = newFlag;
    }

    public int getCanplay() {
        return canplay;
    }

    public void setCanplay(int canplay) {
        this.canplay = canplay;
    }

    public String getCupon() {
        return cupon;
    }

    public void setCupon(String cupon) {
        this.cupon = cupon;
    }

    public String getMsjFinOkTitulo() {
        return msjFinOkTitulo;
    }

    public void setMsjFinOkTitulo(String msjFinOkTitulo) {
        this.msjFinOkTitulo = msjFinOkTitulo;
    }

    public String getMsjFinOk() {
        return msjFinOk;
    }

    public void setMsjFinOk(String msjFinOk) {
        this.msjFinOk = msjFinOk;
    }

    public String getMsjFinNoTitulo() {
        return msjFinNoTitulo;
    }

    public void setMsjFinNoTitulo(String msjFinNoTitulo) {
        this.msjFinNoTitulo = msjFinNoTitulo;
    }

    public String getMsjFinNo() {
        return msjFinNo;
    }

    public void setMsjFinNo(String msjFinNo) {
        this.msjFinNo = msjFinNo;
    }

    public String getNumUserPlay() {
        return numUserPlay;
    }

    public void setNumUserPlay(String numUserPlay) {
        this.numUserPlay = numUserPlay;
    }

    public String getNumFotos() {
        return numFotos;
    }

    public void setNumFotos(String numFotos) {
        this.numFotos = numFotos;
    }

    public String getUserPlay() {
        return userPlay;
    }

    public void setUserPlay(String userPlay) {
        this.userPlay = userPlay;
    }

    public String getFotos() {
        return fotos;
    }

    public void setFotos(String fotos) {
        this.fotos = fotos;
    }

    public String getVer_resultados_url() {
        return ver_resultados_url;
    }

    public void setVer_resultados_url(String ver_resultados_url) {
        this.ver_resultados_url = ver_resultados_url;
    }

    public String getRespuesta_string() {
        return respuesta_string;
    }

    public void setRespuesta_string(String respuesta_string) {
        this.respuesta_string = respuesta_string;
    }

    public String getHasTag() {
        return hasTag;
    }

    public void setHasTag(String hasTag) {
        this.hasTag = hasTag;
    }

    public int getMsjFinOkBotonTipo() {
        return msjFinOkBotonTipo;
    }

    public void setMsjFinOkBotonTipo(int msjFinOkBotonTipo) {
        this.msjFinOkBotonTipo = msjFinOkBotonTipo;
    }

    public String getMsjFinOkBoton() {
        return msjFinOkBoton;
    }

    public void setMsjFinOkBoton(String msjFinOkBoton) {
        this.msjFinOkBoton = msjFinOkBoton;
    }

    public int getMsjFinNoBotonTipo() {
        return msjFinNoBotonTipo;
    }

    public void setMsjFinNoBotonTipo(int msjFinNoBotonTipo) {
        this.msjFinNoBotonTipo = msjFinNoBotonTipo;
    }

    public String getMsjFinNoBoton() {
        return msjFinNoBoton;
    }

    public void setMsjFinNoBoton(String msjFinNoBoton) {
        this.msjFinNoBoton = msjFinNoBoton;
    }

    public String getPuntos_msg() {
        return puntos_msg;
    }

    public void setPuntos_msg(String puntos_msg) {
        this.puntos_msg = puntos_msg;
    }

    /**
     * End-of-challenge texts and counters; in the parcel they sit between cupon and puntos_msg.
     */
    private String msjFinOkTitulo;
    private String msjFinOk;
    private String msjFinNoTitulo;
    private String msjFinNo;
    /**
     * numUserPlay and numFotos are counts kept as text, so a caller doing arithmetic must parse
     * them and handle null.
     */
    private String numUserPlay;
    private String numFotos;
    private String userPlay;
    private String fotos;
    private String ver_resultados_url;
    private String respuesta_string;
    private String hasTag;
    /**
     * Each button type int is written right after its button text, not before it.
     */
    private int msjFinOkBotonTipo;
    private String msjFinOkBoton;
    private int msjFinNoBotonTipo;
    private String msjFinNoBoton;
    private String puntos_msg;

    public int getCerrado() {
        return cerrado;
    }

    public void setCerrado(int cerrado) {
        this.cerrado = cerrado;
    }

    /**
     * Parcelled after secuencial and before seguidor.
     */
    private int cerrado;

    public int getSeguidor() {
        return seguidor;
    }

    public void setSeguidor(int seguidor) {
        this.seguidor = seguidor;
    }

    public int getCartel_informacion() {
        return cartel_informacion;
    }

    public void setCartel_informacion(int cartel_informacion) {
        this.cartel_informacion = cartel_informacion;
    }

    public String getData_cartel_informacion() {
        return data_cartel_informacion;
    }

    public void setData_cartel_informacion(String data_cartel_informacion) {
        this.data_cartel_informacion = data_cartel_informacion;
    }

    /**
     * Written right after cartel_informacion, whose declaration is near the top of the class.
     */
    private String data_cartel_informacion;

    public String getCarteles_extra() {
        return carteles_extra;
    }

    public void setCarteles_extra(String carteles_extra) {
        this.carteles_extra = carteles_extra;
    }

    public int getTiene_info_extra() {
        return tiene_info_extra;
    }

    public void setTiene_info_extra(int tiene_info_extra) {
        this.tiene_info_extra = tiene_info_extra;
    }

    public String getTipo_reto() {
        return tipo_reto;
    }

    public void setTipo_reto(String tipo_reto) {
        this.tipo_reto = tipo_reto;
    }

    public String getSiguiente_reto() {
        return siguiente_reto;
    }

    public void setSiguiente_reto(String siguiente_reto) {
        this.siguiente_reto = siguiente_reto;
    }

    public String getMsg_final() {
        return msg_final;
    }

    public void setMsg_final(String msg_final) {
        this.msg_final = msg_final;
    }

    public String getUrlfin() {
        return urlfin;
    }

    public void setUrlfin(String urlfin) {
        this.urlfin = urlfin;
    }

    /**
     * Writes 54 values in a fixed order that the Parcel constructor mirrors line for line. flags
     * is ignored. A new field needs a write here and a read at the same position there, or every
     * value after it lands in the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString hands null back, so unset strings survive the
        // round trip.
        dest.writeString(id);
        dest.writeString(img);
        dest.writeInt(puntos);
        dest.writeString(titulo);
        dest.writeString(brand);
        // desc is the sixth value and brand_id the seventh; the reader uses the same order.
        dest.writeString(desc);
        dest.writeInt(brand_id);
        dest.writeString(time);
        dest.writeString(participando);
        dest.writeString(subtitulo);
        dest.writeInt(num_acciones);
        dest.writeString(msg_fin);
        dest.writeString(ipmsg);
        dest.writeInt(user_points);
        dest.writeInt(recurrencia);
        dest.writeInt(secreto);
        dest.writeString(lang);
        dest.writeString(msg_fin_reto);
        dest.writeInt(status);
        // msg_social goes after status here, although it is declared near the top.
        dest.writeString(msg_social);
        dest.writeString(ranking);
        dest.writeInt(acabado);
        dest.writeInt(playFlag);
        dest.writeInt(newFlag);
        dest.writeInt(canplay);
        dest.writeString(cupon);
        dest.writeString(msjFinOkTitulo);
        dest.writeString(msjFinOk);
        dest.writeString(msjFinNoTitulo);
        dest.writeString(msjFinNo);
        dest.writeString(numUserPlay);
        dest.writeString(numFotos);
        dest.writeString(userPlay);
        dest.writeString(fotos);
        dest.writeString(ver_resultados_url);
        dest.writeString(respuesta_string);
        dest.writeString(hasTag);
        // Button text first, then its type int; the reader follows this order exactly.
        dest.writeString(msjFinOkBoton);
        dest.writeInt(msjFinOkBotonTipo);
        dest.writeString(msjFinNoBoton);
        dest.writeInt(msjFinNoBotonTipo);
        dest.writeString(puntos_msg);
        // These four ints come after puntos_msg and before the extra-information fields.
        dest.writeInt(usuario_apuntado);
        dest.writeInt(secuencial);
        dest.writeInt(cerrado);
        dest.writeInt(seguidor);
        dest.writeInt(cartel_informacion);
        dest.writeString(data_cartel_informacion);
        dest.writeString(carteles_extra);
        dest.writeInt(tiene_info_extra);
        dest.writeString(tipo_reto);
        dest.writeString(siguiente_reto);
        dest.writeString(msg_final);
        // urlfin is the last value; new fields should be appended after it both here and in the
        // Parcel constructor.
        dest.writeString(urlfin);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<RetoPremio> CREATOR = new Parcelable.Creator<RetoPremio>() {
        @Override
        public RetoPremio createFromParcel(Parcel in) {
            // Delegates all reading to the Parcel constructor so the read order lives in one
            // place.
            return new RetoPremio(in);
        }

        @Override
        public RetoPremio[] newArray(int size) {
            // Returns an array of nulls; Android fills it one element at a time.
            return new RetoPremio[size];
        }
    };

    /**
     * Reads values in exactly the order writeToParcel wrote them. Like the String constructor, it
     * runs Notificacion's no-argument constructor implicitly.
     */
    public RetoPremio(Parcel source) {
        // The first read must be a string, because id was the first value written.
        id = source.readString();
        img = source.readString();
        puntos = source.readInt();
        titulo = source.readString();
        brand = source.readString();
        // desc is read before brand_id, matching the write order: string, then int.
        desc = source.readString();
        brand_id = source.readInt();
        time = source.readString();
        participando = source.readString();
        subtitulo = source.readString();
        num_acciones = source.readInt();
        msg_fin = source.readString();
        ipmsg = source.readString();
        user_points = source.readInt();
        recurrencia = source.readInt();
        secreto = source.readInt();
        lang = source.readString();
        msg_fin_reto = source.readString();
        status = source.readInt();
        msg_social = source.readString();
        ranking = source.readString();
        acabado = source.readInt();
        playFlag = source.readInt();
        newFlag = source.readInt();
        canplay = source.readInt();
        cupon = source.readString();
        msjFinOkTitulo = source.readString();
        msjFinOk = source.readString();
        msjFinNoTitulo = source.readString();
        msjFinNo = source.readString();
        numUserPlay = source.readString();
        numFotos = source.readString();
        userPlay = source.readString();
        fotos = source.readString();
        ver_resultados_url = source.readString();
        respuesta_string = source.readString();
        hasTag = source.readString();
        // Button text, then its type int, as written.
        msjFinOkBoton = source.readString();
        msjFinOkBotonTipo = source.readInt();
        msjFinNoBoton = source.readString();
        msjFinNoBotonTipo = source.readInt();
        puntos_msg = source.readString();
        usuario_apuntado = source.readInt();
        secuencial = source.readInt();
        cerrado = source.readInt();
        seguidor = source.readInt();
        cartel_informacion = source.readInt();
        data_cartel_informacion = source.readString();
        carteles_extra = source.readString();
        tiene_info_extra = source.readInt();
        tipo_reto = source.readString();
        siguiente_reto = source.readString();
        msg_final = source.readString();
        // Last read; a read added after it must match a write added after urlfin.
        urlfin = source.readString();

    }
}
