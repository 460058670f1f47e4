package mn.ubtz.eticket;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int colorAccent = 0x7f050029;
    public static final int colorGray = 0x7f05002a;
    public static final int colorGreen = 0x7f05002b;
    public static final int colorLightGray = 0x7f05002c;
    public static final int colorPrimary = 0x7f05002d;
    public static final int colorPrimaryDark = 0x7f05002e;
    public static final int colorRed = 0x7f05002f;
    public static final int colorWhite = 0x7f050030;
    public static final int ic_launcher_background = 0x7f05003b;
  }

  public static final class dimen {
    private dimen() {}

    public static final int activity_horizontal_margin = 0x7f060051;
    public static final int activity_vertical_margin = 0x7f060052;
  }

  public static final class drawable {
    private drawable() {}

    public static final int animating_ubtz_logo = 0x7f070050;
    public static final int arrow_center = 0x7f070051;
    public static final int arrow_down_left = 0x7f070052;
    public static final int arrow_up_right = 0x7f070053;
    public static final int button_round = 0x7f07005c;
    public static final int button_round_small = 0x7f07005d;
    public static final int flag_china = 0x7f07005e;
    public static final int flag_mongolia = 0x7f07005f;
    public static final int flag_russia = 0x7f070060;
    public static final int ic_calendar = 0x7f070062;
    public static final int ic_launcher_2022_background = 0x7f070063;
    public static final int ic_launcher_background = 0x7f070064;
    public static final int ic_launcher_foreground = 0x7f070065;
    public static final int ic_person = 0x7f070066;
    public static final int ic_train = 0x7f070067;
    public static final int icon_route = 0x7f070068;
    public static final int kupe1 = 0x7f070069;
    public static final int kupe2 = 0x7f07006a;
    public static final int kupe3 = 0x7f07006b;
    public static final int loader_background = 0x7f07006c;
    public static final int plat1 = 0x7f070079;
    public static final int plat2 = 0x7f07007a;
    public static final int plat3 = 0x7f07007b;
  }

  public static final class id {
    private id() {}

    public static final int button1 = 0x7f08005e;
    public static final int button2 = 0x7f08005f;
    public static final int button3 = 0x7f080060;
    public static final int button4 = 0x7f080061;
    public static final int button5 = 0x7f080062;
    public static final int button6 = 0x7f080063;
    public static final int button7 = 0x7f080064;
    public static final int button8 = 0x7f080065;
    public static final int button9 = 0x7f080066;
    public static final int buttonFind = 0x7f080067;
    public static final int buttonFindDate = 0x7f080068;
    public static final int buttonFindFromSt = 0x7f080069;
    public static final int buttonFindToSt = 0x7f08006a;
    public static final int buttonForgotPassword = 0x7f08006b;
    public static final int buttonInfoBank = 0x7f08006c;
    public static final int buttonLogin = 0x7f08006d;
    public static final int buttonPassengerChoose = 0x7f08006f;
    public static final int buttonPassengerSelTV = 0x7f080070;
    public static final int buttonPassengerSelTea = 0x7f080071;
    public static final int buttonPassengerSelection = 0x7f080072;
    public static final int buttonRegister = 0x7f080073;
    public static final int buttonSeatNext = 0x7f080074;
    public static final int editTextLoginEmail = 0x7f0800a7;
    public static final int editTextLoginPassword = 0x7f0800a8;
    public static final int editTextRegisterEmail = 0x7f0800a9;
    public static final int editTextRegisterName = 0x7f0800aa;
    public static final int editTextRegisterPassword = 0x7f0800ab;
    public static final int editTextRegisterPasswordConfirm = 0x7f0800ac;
    public static final int imageView = 0x7f0800cc;
    public static final int imageViewCellFlag = 0x7f0800cd;
    public static final int imageViewFindBackground = 0x7f0800ce;
    public static final int imageViewFoundVoyageRail = 0x7f0800cf;
    public static final int imageViewFoundVoyageRoute = 0x7f0800d0;
    public static final int imageViewLaunchAnimation = 0x7f0800d1;
    public static final int imageViewProgressLoader = 0x7f0800d2;
    public static final int imageViewTicketRoute = 0x7f0800d3;
    public static final int linearLayoutFoundVoyagesContainer = 0x7f0800e2;
    public static final int linearLayoutInfoPassengers = 0x7f0800e3;
    public static final int linearLayoutInfoPayments = 0x7f0800e4;
    public static final int linearLayoutPassengerSelection = 0x7f0800e5;
    public static final int linearLayoutPassengers = 0x7f0800e6;
    public static final int linearLayoutSeats = 0x7f0800e7;
    public static final int linearLayoutStations = 0x7f0800e8;
    public static final int linearLayoutTickets = 0x7f0800e9;
    public static final int linearLayoutVoyageStops = 0x7f0800ea;
    public static final int linearLayoutWagons = 0x7f0800eb;
    public static final int menu_item_add_passenger = 0x7f0800f2;
    public static final int menu_item_cancel = 0x7f0800f3;
    public static final int menu_item_home = 0x7f0800f4;
    public static final int menu_item_login = 0x7f0800f5;
    public static final int menu_item_logout = 0x7f0800f6;
    public static final int scrollViewFind = 0x7f080128;
    public static final int spinnerFindDate = 0x7f080142;
    public static final int textView = 0x7f080169;
    public static final int textView6 = 0x7f08016a;
    public static final int textView7 = 0x7f08016b;
    public static final int textViewCellStation = 0x7f08016c;
    public static final int textViewCovid = 0x7f08016d;
    public static final int textViewFindFromSt = 0x7f08016e;
    public static final int textViewFindToSt = 0x7f08016f;
    public static final int textViewFoundVoyageAdultPrice = 0x7f080170;
    public static final int textViewFoundVoyageArrDate = 0x7f080171;
    public static final int textViewFoundVoyageArrTime = 0x7f080172;
    public static final int textViewFoundVoyageChildPrice = 0x7f080173;
    public static final int textViewFoundVoyageDepDate = 0x7f080174;
    public static final int textViewFoundVoyageDepTime = 0x7f080175;
    public static final int textViewFoundVoyageDesc = 0x7f080176;
    public static final int textViewFoundVoyageDuration = 0x7f080177;
    public static final int textViewFoundVoyageFreeMest = 0x7f080178;
    public static final int textViewFoundVoyageFromSt = 0x7f080179;
    public static final int textViewFoundVoyageName = 0x7f08017a;
    public static final int textViewFoundVoyageToSt = 0x7f08017b;
    public static final int textViewFoundVoyageWagType = 0x7f08017c;
    public static final int textViewInfoDate = 0x7f08017d;
    public static final int textViewInfoTotal = 0x7f08017e;
    public static final int textViewInfoTrain = 0x7f08017f;
    public static final int textViewInfoWagon = 0x7f080180;
    public static final int textViewOrderFeeCost = 0x7f080181;
    public static final int textViewOrderFeeCount = 0x7f080182;
    public static final int textViewOrderFeeName = 0x7f080183;
    public static final int textViewOrderMest = 0x7f080184;
    public static final int textViewOrderName = 0x7f080185;
    public static final int textViewOrderRegNo = 0x7f080186;
    public static final int textViewPassengerBdate = 0x7f080187;
    public static final int textViewPassengerCheck = 0x7f080188;
    public static final int textViewPassengerName = 0x7f080189;
    public static final int textViewPassengerPassno = 0x7f08018a;
    public static final int textViewPassengerRegno = 0x7f08018b;
    public static final int textViewPassengerSelName = 0x7f08018c;
    public static final int textViewPassengerType = 0x7f08018d;
    public static final int textViewRouteArrTime = 0x7f08018e;
    public static final int textViewRouteDepTime = 0x7f08018f;
    public static final int textViewRouteStation = 0x7f080190;
    public static final int textViewSeatSelected = 0x7f080191;
    public static final int textViewTicketArr = 0x7f080192;
    public static final int textViewTicketBank = 0x7f080193;
    public static final int textViewTicketDep = 0x7f080194;
    public static final int textViewTicketFrom = 0x7f080195;
    public static final int textViewTicketOrder = 0x7f080196;
    public static final int textViewTicketStart = 0x7f080197;
    public static final int textViewTicketTo = 0x7f080198;
    public static final int textViewTicketTrain = 0x7f080199;
    public static final int textViewTicketTried = 0x7f08019a;
    public static final int textViewTicketWagon = 0x7f08019b;
    public static final int textViewWagonCellFreemest = 0x7f08019c;
    public static final int textViewWagonCellNumber = 0x7f08019d;
    public static final int textViewWagonCellPrice = 0x7f08019e;
    public static final int textViewWagonCellType = 0x7f08019f;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_find_train = 0x7f0b001c;
    public static final int activity_found_voyages = 0x7f0b001d;
    public static final int activity_launch = 0x7f0b001e;
    public static final int activity_login = 0x7f0b001f;
    public static final int activity_order_info = 0x7f0b0020;
    public static final int activity_passenger = 0x7f0b0021;
    public static final int activity_passenger_selection = 0x7f0b0022;
    public static final int activity_register = 0x7f0b0023;
    public static final int activity_seat = 0x7f0b0024;
    public static final int activity_station_picker = 0x7f0b0025;
    public static final int activity_ticket_list = 0x7f0b0026;
    public static final int activity_voyage_stops = 0x7f0b0027;
    public static final int activity_wagon_list = 0x7f0b0028;
    public static final int cell_found_voyage_head = 0x7f0b0029;
    public static final int cell_found_voyage_wagon = 0x7f0b002a;
    public static final int cell_order_passenger = 0x7f0b002b;
    public static final int cell_order_payment = 0x7f0b002c;
    public static final int cell_passenger_item = 0x7f0b002d;
    public static final int cell_passenger_selection_item = 0x7f0b002e;
    public static final int cell_seat_comm_item = 0x7f0b002f;
    public static final int cell_seat_kupe_foot = 0x7f0b0030;
    public static final int cell_seat_kupe_head = 0x7f0b0031;
    public static final int cell_seat_kupe_item = 0x7f0b0032;
    public static final int cell_seat_plat_foot = 0x7f0b0033;
    public static final int cell_seat_plat_head = 0x7f0b0034;
    public static final int cell_seat_plat_item = 0x7f0b0035;
    public static final int cell_station = 0x7f0b0036;
    public static final int cell_ticket_bank = 0x7f0b0037;
    public static final int cell_ticket_download = 0x7f0b0038;
    public static final int cell_ticket_item = 0x7f0b0039;
    public static final int cell_voyagestop_head = 0x7f0b003a;
    public static final int cell_voyagestop_item = 0x7f0b003b;
    public static final int cell_wagon_item = 0x7f0b003c;
    public static final int progress_loader = 0x7f0b0056;
  }

  public static final class menu {
    private menu() {}

    public static final int menu_cancel = 0x7f0c0000;
    public static final int menu_home = 0x7f0c0001;
    public static final int menu_login = 0x7f0c0002;
    public static final int menu_logout = 0x7f0c0003;
    public static final int menu_passenger = 0x7f0c0004;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher_2022 = 0x7f0d0000;
    public static final int ic_launcher_2022_foreground = 0x7f0d0001;
    public static final int ic_launcher_2022_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static final int action_sign_in = 0x7f0e001b;
    public static final int action_sign_in_short = 0x7f0e001c;
    public static final int add_passenger = 0x7f0e001d;
    public static final int app_name = 0x7f0e001f;
    public static final int arr_time = 0x7f0e0020;
    public static final int birthdate = 0x7f0e0021;
    public static final int calendar_format = 0x7f0e0022;
    public static final int cancel = 0x7f0e0023;
    public static final int check_mark = 0x7f0e0024;
    public static final int choose = 0x7f0e0025;
    public static final int content_description = 0x7f0e0026;
    public static final int cost_type_adult = 0x7f0e0028;
    public static final int cost_type_child = 0x7f0e0029;
    public static final int count = 0x7f0e002a;
    public static final int date = 0x7f0e002b;
    public static final int dep_time = 0x7f0e002c;
    public static final int download = 0x7f0e002d;
    public static final int dummy_date = 0x7f0e002e;
    public static final int dummy_datecomment = 0x7f0e002f;
    public static final int dummy_duration = 0x7f0e0030;
    public static final int dummy_freemest = 0x7f0e0031;
    public static final int dummy_fullname = 0x7f0e0032;
    public static final int dummy_info_date = 0x7f0e0033;
    public static final int dummy_info_train = 0x7f0e0034;
    public static final int dummy_info_wagon = 0x7f0e0035;
    public static final int dummy_price = 0x7f0e0036;
    public static final int dummy_price_adult_child = 0x7f0e0037;
    public static final int dummy_regno = 0x7f0e0038;
    public static final int dummy_seat_numbers = 0x7f0e0039;
    public static final int dummy_tickettype = 0x7f0e003a;
    public static final int dummy_time = 0x7f0e003b;
    public static final int dummy_voyage = 0x7f0e003c;
    public static final int dummy_wagno = 0x7f0e003d;
    public static final int enter_email = 0x7f0e003e;
    public static final int enter_password = 0x7f0e003f;
    public static final int enter_password_confirmation = 0x7f0e0040;
    public static final int enter_username = 0x7f0e0041;
    public static final int error_field_required = 0x7f0e0042;
    public static final int error_incorrect_password = 0x7f0e0043;
    public static final int error_invalid_email = 0x7f0e0044;
    public static final int error_invalid_password = 0x7f0e0045;
    public static final int example_mail = 0x7f0e0046;
    public static final int example_password = 0x7f0e0047;
    public static final int example_password_cofirmation = 0x7f0e0048;
    public static final int example_username = 0x7f0e0049;
    public static final int find = 0x7f0e004b;
    public static final int find_voyage = 0x7f0e004c;
    public static final int forgot_password = 0x7f0e004d;
    public static final int home = 0x7f0e004e;
    public static final int loading = 0x7f0e004f;
    public static final int login = 0x7f0e0050;
    public static final int logout = 0x7f0e0051;
    public static final int long_press_to_edit = 0x7f0e0052;
    public static final int name = 0x7f0e0053;
    public static final int nat_reg_no = 0x7f0e0054;
    public static final int next = 0x7f0e0055;
    public static final int number_of_passengers = 0x7f0e0057;
    public static final int order_bank_info = 0x7f0e0058;
    public static final int order_info = 0x7f0e0059;
    public static final int order_ticket_download = 0x7f0e005a;
    public static final int order_transaction_end = 0x7f0e005b;
    public static final int order_transaction_start = 0x7f0e005c;
    public static final int order_voyage_date = 0x7f0e005d;
    public static final int order_voyage_from = 0x7f0e005e;
    public static final int order_voyage_name = 0x7f0e005f;
    public static final int order_voyage_to = 0x7f0e0060;
    public static final int order_voyage_train = 0x7f0e0061;
    public static final int order_voyage_wagon = 0x7f0e0062;
    public static final int passenger_count = 0x7f0e0063;
    public static final int passenger_info = 0x7f0e0064;
    public static final int payment_info = 0x7f0e0065;
    public static final int permission_rationale = 0x7f0e0066;
    public static final int press_to_download = 0x7f0e0068;
    public static final int price = 0x7f0e0069;
    public static final int price_adult_child = 0x7f0e006a;
    public static final int price_adult_child_label = 0x7f0e006b;
    public static final int prompt_email = 0x7f0e006c;
    public static final int prompt_password = 0x7f0e006d;
    public static final int register = 0x7f0e006e;
    public static final int seat_no = 0x7f0e0070;
    public static final int select_bank = 0x7f0e0071;
    public static final int select_station = 0x7f0e0072;
    public static final int selected_seats = 0x7f0e0073;
    public static final int station = 0x7f0e0074;
    public static final int station_from = 0x7f0e0075;
    public static final int station_to = 0x7f0e0076;
    public static final int station_ub = 0x7f0e0077;
    public static final int station_zu = 0x7f0e0078;
    public static final int tea_coffee = 0x7f0e007b;
    public static final int tea_no = 0x7f0e007c;
    public static final int tea_yes = 0x7f0e007d;
    public static final int ticket_count = 0x7f0e007e;
    public static final int title_activity_test = 0x7f0e007f;
    public static final int total = 0x7f0e0080;
    public static final int train = 0x7f0e0081;
    public static final int train_international = 0x7f0e0082;
    public static final int train_local = 0x7f0e0083;
    public static final int transaction_browser = 0x7f0e0084;
    public static final int transaction_check = 0x7f0e0085;
    public static final int transaction_declined = 0x7f0e0086;
    public static final int transaction_state = 0x7f0e0087;
    public static final int transaction_success = 0x7f0e0088;
    public static final int transaction_wait = 0x7f0e0089;
    public static final int tv_no = 0x7f0e008a;
    public static final int tv_yes = 0x7f0e008b;
    public static final int voyage_distance = 0x7f0e008e;
    public static final int voyage_duration_withday = 0x7f0e008f;
    public static final int voyage_free_mest = 0x7f0e0090;
    public static final int voyage_name = 0x7f0e0091;
    public static final int voyage_nearday_after = 0x7f0e0092;
    public static final int voyage_nearday_before = 0x7f0e0093;
    public static final int voyage_nearday_match = 0x7f0e0094;
    public static final int voyage_tv = 0x7f0e0095;
    public static final int voyage_when = 0x7f0e0096;
    public static final int wagon_number = 0x7f0e0097;
    public static final int wagon_type_kupe = 0x7f0e0098;
  }

  public static final class style {
    private style() {}

    public static final int AppTheme = 0x7f0f0005;
    public static final int AppTheme_NoActionBar = 0x7f0f0006;
  }
}
